package ag.shape.groupvox.core.facebook;

/**
 * Possible types of FB operations: authorization, own info request, signOut
 */
public enum FacebookRequestType {
    /**
     * Tells callback receivers which operation a result or error belongs to.
     */
    AUTHORIZE,
    REQUEST_OWN_INFO,
    LOGOUT,
    ;
}
