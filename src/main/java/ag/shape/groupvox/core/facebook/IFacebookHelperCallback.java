/*
 * Receives Facebook results tagged by request type: the raw response on success, a message on
 * failure.
 */
package ag.shape.groupvox.core.facebook;

/**
 * Callbacks came from Facebook operations
 */
public interface IFacebookHelperCallback {
    void onFBOperationCompleted(FacebookRequestType requestType, String response);
    void onFBOperationError(FacebookRequestType requestType, String error);
}
