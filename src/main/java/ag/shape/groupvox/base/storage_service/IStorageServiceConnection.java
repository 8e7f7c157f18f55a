package ag.shape.groupvox.base.storage_service;

/**
 * Interface provides notifications about connection to the storage service. 
 */
public interface IStorageServiceConnection {

	/**
	 * Available when successfully connected to service. 
	 * <p>
	 * NOTE: Adding listeners should not be done before this callback has been received. Creating or destroying
	 * listeners should be started only in this callback (not onServiceConnected()) and after calling 
	 * {@link IStorageService#openServiceSessionAsync}, other sides will be failed.
	 * 
	 * @param binder
	 */
	public void onStorageServiceConnected(StorageServiceBinder binder);
	
	/**
	 * Available when disconnected from service. 
	 * <p>
	 * NOTE: Use this callback for destroying your listeners to service somewhere in Activity.onDestroy() 
	 * method only of in this callback, other sides will be failed.
	 */
	public void onStorageServiceDisconnected();

}
