package ag.shape.groupvox.service_base;

/**
 * Some network related Service will have ServiceParameters that will be required to perform some operation(s).
 * Sub-class this class if your project needs this kind of functionality.
 */
public abstract class PTTBaseServiceParameters
{

    // ----------------------------------------------
    // --- Some common helpers for validating data ---
    // ----------------------------------------------

    /**
     * @param paramNameAsStr - the name of the parameter, added to the Exception message
     * @throws NullPointerException
     */
    protected void throwMandatoryParamNull(final String paramNameAsStr)
    {
        // Always throws a NullPointerException naming the concrete subclass and the parameter, so
        // a caller never continues past this call.
        throw new NullPointerException("Can't create " +
                this.getClass().getSimpleName() + " with NULL value: " + paramNameAsStr);
    }
}
