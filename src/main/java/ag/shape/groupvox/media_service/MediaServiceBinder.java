package ag.shape.groupvox.media_service;

import android.os.Binder;

public class MediaServiceBinder extends Binder {

    private MediaService mService;

    /**
     * Constructs binder and keeps reference to bound service
     *
     * @param service bound media service
     */
    public MediaServiceBinder(MediaService service) {
        mService = service;
    }

    public IMediaService getService() {
        // Return this instance of MediaService so clients can call public methods
        return mService;
    }
}
