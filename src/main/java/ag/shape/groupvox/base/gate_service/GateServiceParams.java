package ag.shape.groupvox.base.gate_service;

import ag.shape.groupvox.base.service_base.PTTBaseServiceParameters;
import ag.shape.groupvox.base.storage_service.IStorageService;

/**
 * Parameters passed to GateService
 */
public class GateServiceParams extends PTTBaseServiceParameters
{
	/** Callback object implementing events form GateService. */
	public IGateServiceEvents gateCallback;
	
	/** Storage service to use by GateService. */
	public IStorageService storage;
	
	/**
	 * When true, starting a session connects the transport unless it is already connected.
	 */
	public boolean shouldConnectToGate=false;

	public GateServiceParams( IGateServiceEvents gateEventsCallback, IStorageService storage, boolean shouldConnectToGate)
	{
		// check mandatory params
		if ( storage == null)
		{
			// storage is mandatory. gateCallback may be null, in which case no callback is
			// registered.
			throwMandatoryParamNull( "storage");
		}
		
		// init fields
		this.gateCallback = gateEventsCallback;
		this.storage = storage;
		this.shouldConnectToGate=shouldConnectToGate;
	}

	@Override
	public String toString() {
		// Storage is left out of the output; only the class name of the callback is shown.
		return getClass().getSimpleName() +
				"{callback:" + ( gateCallback != null ? gateCallback.getClass().getSimpleName() : "null") +
				" shouldConnectToGate:" + shouldConnectToGate +
				'}';
	}
}
