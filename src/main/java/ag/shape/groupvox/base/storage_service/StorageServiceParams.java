/*
 * Session parameters carrying the callback that StorageService registers with its engines and
 * notifies on open.
 */
package ag.shape.groupvox.base.storage_service;

import ag.shape.groupvox.base.service_base.PTTBaseServiceParameters;

public class StorageServiceParams extends PTTBaseServiceParameters {

    /**
     * May be null; the service then skips registering and notifying it.
     */
    public IStorageServiceEvents storageCallback;

    public StorageServiceParams(IStorageServiceEvents storageEventsCallback) {
        storageCallback = storageEventsCallback;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + "callback:" + (storageCallback != null ? storageCallback.getClass().getSimpleName() : "null") + '}';
    }
}
