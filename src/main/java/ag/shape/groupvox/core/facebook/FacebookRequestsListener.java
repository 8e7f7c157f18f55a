/*
 * Adapts the SDK's RequestListener to IFacebookHelperCallback. Each outcome is logged and
 * forwarded with the request type fixed at construction, so one instance serves one request.
 * Success passes the raw response string. Every failure kind (Facebook error, missing file, I/O,
 * malformed URL) becomes onFBOperationError with the exception's message, and the SDK's state
 * object is ignored.
 */
package ag.shape.groupvox.core.facebook;

import ag.shape.groupvox.utils.Logger;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/** Intermediate FB requests listener
 **/
class FacebookRequestsListener implements AsyncFacebookRunner.RequestListener {
    /**
     * Not null-checked here. FacebookHelper rejects a null callback before it builds this
     * listener.
     */
    private IFacebookHelperCallback mCallback;
    private FacebookRequestType mRequestType;

    public FacebookRequestsListener(FacebookRequestType requestType, IFacebookHelperCallback callback) {
        mCallback = callback;
        mRequestType = requestType;
    }

    @Override
    public void onComplete(final String response, Object state) {
		Logger.d("FacebookRequestsListener > onComplete response: " + response);
		// AsyncFacebookRunner calls this from its own worker thread, not the UI thread, so the
		// callback must handle any thread switching.
		mCallback.onFBOperationCompleted(mRequestType, response);
    }

    @Override
    public void onFacebookError(FacebookError e, Object state) {
    	Logger.d("FacebookRequestsListener > onFacebookError: " + e.getMessage());
		mCallback.onFBOperationError(mRequestType, e.getMessage());
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
    	Logger.d("FacebookRequestsListener > onFileNotFoundException: " + e.getMessage());
		mCallback.onFBOperationError(mRequestType, e.getMessage());
    }

    @Override
    public void onIOException(IOException e, Object state) {
    	Logger.d("FacebookRequestsListener > onIOException: " + e.getMessage());
		mCallback.onFBOperationError(mRequestType, e.getMessage());
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
    	Logger.d("FacebookRequestsListener > onMalformedURLException: " + e.getMessage());
		mCallback.onFBOperationError(mRequestType, e.getMessage());
    }
}
