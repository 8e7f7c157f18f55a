package ag.shape.groupvox.base.service_base;

/**
 * Sessions are counted, not tied to a caller: each open adds one, each close removes one, and
 * shutdown can begin once none remain.
 */
public interface IPTTBaseService {

	/**
	 * Open service session synchronously
	 * 
	 * @param params
	 */
	public void openServiceSessionSync(PTTBaseServiceParameters params);

	/**
	 * Open service session asynchronously
	 * <p>
	 * To receive result subclass {@link IPTTBaseServiceEvents} 
	 * 
	 * @param params
	 */
	public void openServiceSessionAsync(PTTBaseServiceParameters params);
	
	/**
	 * Close current service session explicitly
	 * <p>
	 * After closing of the last session shutdown timer is initiated with {@link PTTBaseService#mShutdownTimeout}
	 * 
	 * @param eventsCallback
	 */
	public void closeServiceSession(IPTTBaseServiceEvents eventsCallback);
	
	/**
	 * Check whether service session is opened
	 * 
	 * @return true if at least one session is opened
	 */
	public boolean isServiceSessionOpened();

}
