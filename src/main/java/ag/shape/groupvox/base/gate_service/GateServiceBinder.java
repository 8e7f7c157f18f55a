/*
 * Binder returned from GateService.onBind that gives locally bound clients the service through its
 * IGateService interface.
 */
package ag.shape.groupvox.base.gate_service;

import android.os.Binder;

public class GateServiceBinder extends Binder
{
	private GateService mGateService;

	public GateServiceBinder(GateService aGateService)
	{
		this.mGateService = aGateService;
	}

	public IGateService getService()
	{
		return mGateService;
	}
}
