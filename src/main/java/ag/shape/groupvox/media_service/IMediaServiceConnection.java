/*
 * Callback pair told when a MediaServiceBinder becomes available and when it goes away.
 */
package ag.shape.groupvox.media_service;

@SuppressWarnings("unused")
public interface IMediaServiceConnection {

    void onMediaServiceConnected(MediaServiceBinder binder);

    void onMediaServiceDisconnected();
}
