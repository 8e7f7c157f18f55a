package ag.shape.groupvox.media_service;

import ag.shape.groupvox.service_base.PTTServiceConnectionProxyBase;

import android.os.IBinder;

/**
 * Binds to MediaService for its owner: passes the MediaServiceBinder on to it when connected, and
 * tells it when the connection is lost.
 */
public class MediaServiceConnectionProxy extends PTTServiceConnectionProxyBase {

    private final IMediaServiceConnection mConnection;

    public MediaServiceConnectionProxy(IMediaServiceConnection connection) {
        mConnection = connection;
    }

    @Override
    protected void onConnected(IBinder service) {
        mConnection.onMediaServiceConnected((MediaServiceBinder) service);
    }

    @Override
    protected void onDisconnected() {
        mConnection.onMediaServiceDisconnected();
    }
}
