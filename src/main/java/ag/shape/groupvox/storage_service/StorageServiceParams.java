/*
 * Session parameters carrying the events callback; doOpenSession uses it to register with the
 * engines and to signal availability, and skips both when it is null.
 */
package ag.shape.groupvox.storage_service;

import ag.shape.groupvox.service_base.PTTBaseServiceParameters;

public class StorageServiceParams extends PTTBaseServiceParameters {

    public IStorageServiceEvents storageCallback;

    public StorageServiceParams(IStorageServiceEvents storageEventsCallback) {
        storageCallback = storageEventsCallback;
    }

    /**
     * Prints only the callback's simple class name, or null, rather than the callback object.
     */
    @Override
    public String toString() {
        return new StringBuilder(getClass().getSimpleName())
                .append("{callback:")
                .append(storageCallback != null ? storageCallback.getClass().getSimpleName() : "null")
                .append('}')
                .toString();
    }

}
