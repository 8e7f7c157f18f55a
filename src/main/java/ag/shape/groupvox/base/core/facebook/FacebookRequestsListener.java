/*
 * Adapts the async runner's result events to the helper callback, tagging each with the request
 * type fixed at construction. A completion forwards the raw response string. Each failure kind
 * forwards only the exception message, so the callback cannot tell them apart except by that text.
 * The runner's state object is ignored.
 */
package ag.shape.groupvox.base.core.facebook;

import ag.shape.groupvox.base.utils.Logger;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

class FacebookRequestsListener implements AsyncFacebookRunner.RequestListener
{
	private IFacebookHelperCallback mCallback;
	private FacebookRequestType mRequestType;

	public FacebookRequestsListener(FacebookRequestType requestType, IFacebookHelperCallback callback)
	{
		mCallback = callback;
		mRequestType = requestType;
	}

	@Override
	public void onComplete(String response, Object state)
	{
		// The whole response body is logged at debug level.
		Logger.d("FacebookRequestsListener > onComplete response: " + response);
		mCallback.onFBOperationCompleted(mRequestType, response);
	}

	@Override
	public void onFacebookError(FacebookError e, Object state)
	{
		Logger.d("FacebookRequestsListener > onFacebookError: " + e.getMessage());
		// `getMessage()` can be null, and that null is passed to the callback as is.
		mCallback.onFBOperationError(mRequestType, e.getMessage());
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state)
	{
		Logger.d("FacebookRequestsListener > onFileNotFoundException: " + e.getMessage());
		mCallback.onFBOperationError(mRequestType, e.getMessage());
	}

	@Override
	public void onIOException(IOException e, Object state)
	{
		Logger.d("FacebookRequestsListener > onIOException: " + e.getMessage());
		mCallback.onFBOperationError(mRequestType, e.getMessage());
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state)
	{
		Logger.d("FacebookRequestsListener > onMalformedURLException: " + e.getMessage());
		mCallback.onFBOperationError(mRequestType, e.getMessage());
	}
}
