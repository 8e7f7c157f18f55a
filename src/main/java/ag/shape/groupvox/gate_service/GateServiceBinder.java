/*
 * Binder returned by GateService.onBind. A client in the same process casts it and calls
 * getService to reach the service object directly.
 */
package ag.shape.groupvox.gate_service;

import android.os.Binder;

/**
 * Internal GateService binder
 */
public class GateServiceBinder extends Binder {
    private GateService mGateService;

    public GateServiceBinder(GateService gateService) {
        super();
        mGateService = gateService;
    }

    public IGateService getService() {
        return mGateService;
    }
}
