package ag.shape.groupvox.base.media_service;

/**
 * Notified when a MediaServiceBinder becomes available or is lost.
 */
public interface IMediaServiceConnection {

    void onMediaServiceConnected(MediaServiceBinder binder);

    void onMediaServiceDisconnected();
}
