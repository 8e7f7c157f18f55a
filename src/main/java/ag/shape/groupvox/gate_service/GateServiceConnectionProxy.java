package ag.shape.groupvox.gate_service;

import ag.shape.groupvox.service_base.PTTServiceConnectionProxyBase;

import android.os.IBinder;

/**
 * Binds to GateService for its owner: passes the GateServiceBinder on to it when connected, and
 * tells it when the connection is lost.
 */
public class GateServiceConnectionProxy extends PTTServiceConnectionProxyBase {

    private final IGateServiceConnection mConnection;

    public GateServiceConnectionProxy(IGateServiceConnection connection) {
        mConnection = connection;
    }

    @Override
    protected void onConnected(IBinder service) {
        mConnection.onGateServiceConnected((GateServiceBinder) service);
    }

    @Override
    protected void onDisconnected() {
        mConnection.onGateServiceDisconnected();
    }
}
