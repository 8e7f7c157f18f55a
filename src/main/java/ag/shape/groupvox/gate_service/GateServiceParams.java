package ag.shape.groupvox.gate_service;

import ag.shape.groupvox.service_base.PTTBaseServiceParameters;
import ag.shape.groupvox.storage_service.IStorageService;

/**
 * GateService external start parameters representation
 */
public class GateServiceParams extends PTTBaseServiceParameters {
    public IGateServiceEvents gateCallback;
    public IStorageService storage;
    public boolean shouldConnectToGate;

    /**
     * Create GateService Parameters with optional Events handler
     * @param optionalCallback - callback that will handle events from GateService
     * @param storageService - IStorageService reference. Do not pass null!
     * @param shouldConnectToGate - pass true if you want to open connection to Gate during
     * GateService start, otherwise GateService will not connect to Gate during its start
     */
    public GateServiceParams(IGateServiceEvents optionalCallback, IStorageService storageService, boolean shouldConnectToGate) {
        // Storage is mandatory and the events callback may be null. When shouldConnectToGate is
        // false, no Gate connection is made on start.
        if(storageService == null)
            throwMandatoryParamNull("storage");

        this.gateCallback = optionalCallback;
        this.storage = storageService;
        this.shouldConnectToGate = shouldConnectToGate;
    }

    @Override
    public String toString() {
        // storage is left out of this text.
        return getClass().getSimpleName() + "{" +
                "callback:" + (gateCallback != null ? gateCallback.getClass().getSimpleName() : "null") +
                " shouldConnectToGate:" + shouldConnectToGate +
                '}';
    }
}
