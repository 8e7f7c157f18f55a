/*
 * Tells a client when the storage binder is obtained or lost.
 */
package ag.shape.groupvox.storage_service;

public interface IStorageServiceConnection {

    void onStorageServiceConnected(StorageServiceBinder binder);

    void onStorageServiceDisconnected();
}
