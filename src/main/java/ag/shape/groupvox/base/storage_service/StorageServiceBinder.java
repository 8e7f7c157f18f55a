/*
 * Binder handed out by onBind, giving bound clients the service instance through getService.
 */
package ag.shape.groupvox.base.storage_service;

import android.os.Binder;

public class StorageServiceBinder extends Binder {

    private StorageService mService;

    public StorageServiceBinder(StorageService service) {
        mService = service;
    }

    public IStorageService getService() {
        return mService;
    }
}
