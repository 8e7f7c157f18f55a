/*
 * Receives the outcome of a Facebook operation, tagged with its request type.
 */
package ag.shape.groupvox.base.core.facebook;

public interface IFacebookHelperCallback
{
	void onFBOperationCompleted(FacebookRequestType requestType, String response);

	void onFBOperationError(FacebookRequestType requestType, String errorMessage);
}
