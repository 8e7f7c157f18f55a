package ag.shape.groupvox.base.media_service;

import android.os.Binder;

/**
 * Binder handed to in-process clients by onBind; getService returns the bound MediaService through
 * its IMediaService interface.
 */
public class MediaServiceBinder extends Binder {

    private MediaService mService;

    public MediaServiceBinder(MediaService service){
        mService = service;
    }

    public IMediaService getService() {
        return mService;
    }
}
