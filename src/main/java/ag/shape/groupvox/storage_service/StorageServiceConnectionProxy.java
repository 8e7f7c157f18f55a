package ag.shape.groupvox.storage_service;

import ag.shape.groupvox.service_base.PTTServiceConnectionProxyBase;

import android.os.IBinder;

/**
 * Binds to StorageService for its owner: passes the StorageServiceBinder on to it when connected, and
 * tells it when the connection is lost.
 */
public class StorageServiceConnectionProxy extends PTTServiceConnectionProxyBase {

    private final IStorageServiceConnection mConnection;

    public StorageServiceConnectionProxy(IStorageServiceConnection connection) {
        mConnection = connection;
    }

    @Override
    protected void onConnected(IBinder service) {
        mConnection.onStorageServiceConnected((StorageServiceBinder) service);
    }

    @Override
    protected void onDisconnected() {
        mConnection.onStorageServiceDisconnected();
    }
}
