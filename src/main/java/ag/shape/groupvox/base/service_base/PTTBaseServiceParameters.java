package ag.shape.groupvox.base.service_base;

/**
 * Base class for parameters of every service. 
 */
public abstract class PTTBaseServiceParameters {

	/**
	 * Helper function to throw an exception on empty parameters
	 * 
	 * @param paramName
	 */
	protected void throwMandatoryParamNull(String paramName) {
		// Always throws. The message names the concrete subclass and the missing parameter.
		throw new NullPointerException("Can't create " + this.getClass().getSimpleName() + " with NULL value: " + paramName);
	}

}
