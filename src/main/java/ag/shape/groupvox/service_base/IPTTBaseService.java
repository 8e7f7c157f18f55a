package ag.shape.groupvox.service_base;

/**
 * Sessions are counted, so each open call should be matched by exactly one closeServiceSession
 * call, or the service may stop early or never stop.
 */
public interface IPTTBaseService
{

    /**
     * Opens the service "session" asynchronously. The parameter of this method may be null.
     * You can specify the service parameters of the session in the fields of this parameter.
     */
    public void openServiceSessionAsync(PTTBaseServiceParameters sessionParameters);

    /**
     * Opens the service "session" synchronously. The parameter of this method may be null.
     * You can specify the service parameters of the session in the fields of this parameter.
     */
    public void openServiceSessionSync(PTTBaseServiceParameters sessionParameters);

    /**
     * Closes the service "session". The parameter of this method may be null.
     * You can register the main states changes in the fields of this parameter.
     */
    public void closeServiceSession(IPTTBaseServiceEvents serviceEvents);

    /**
     * Checks that service session opened.
     */
    public boolean isServiceSessionOpened();
}
