/*
 * Binder that onBind returns, giving bound clients this StorageService instance through
 * IStorageService.
 */
package ag.shape.groupvox.storage_service;

import android.os.Binder;

public class StorageServiceBinder extends Binder {

    private StorageService mService; // read-only

    public StorageServiceBinder(StorageService service) {
        mService = service;
    }

    public IStorageService getService() {
        return mService;
    }
}
