/*
 * Wraps the legacy Facebook Android SDK session object and its asynchronous request runner to sign
 * in, sign out and refresh the access token. The constructor restores a saved token and its
 * expiry. Results go to an IFacebookHelperCallback, tagged with a FacebookRequestType. Sign-in is
 * a chain: authorize on the UI thread, and on success send an asynchronous "me" request whose
 * reply arrives as REQUEST_OWN_INFO. The hosting Activity must forward its activity result to
 * fbAuthorizeCallback so the SDK can finish authorization.
 */
package ag.shape.groupvox.core.facebook;

import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.utils.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * Facebook helper: signIn/signOut/authorize callback/extend Access Token/get Access Token/check Access Token is valid
 */
public class FacebookHelper implements IFacebookHelper {
    /**
     * This one session object holds the token and expiry. The runner below is built on it, so its
     * requests use the same token.
     */
    private final Facebook mFacebook;
    private final AsyncFacebookRunner mASyncRunner;

    /**
     * @param appId - Facebook App Id
     * @param accessToken - Facebook access token
     * @param accessTokenExpires - Facebook access token expiration time
     */
    public FacebookHelper(String appId, String accessToken, long accessTokenExpires) {
        // Only appId is checked here. The token and expiry are handed to the SDK as given.
        if (appId == null)
            throw new NullPointerException("Can't create FB helper: appId is null");

        mFacebook = new Facebook(appId);
        mFacebook.setAccessToken(accessToken);
        mFacebook.setAccessExpires(accessTokenExpires);
        mASyncRunner = new AsyncFacebookRunner(mFacebook);
    }

    @Override
    public void fbAuthorizeCallback(int requestCode, int resultCode, Intent data) {
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    public void doFBSignIn(final Activity activity, String permissions, final IFacebookHelperCallback callback) {
        if(activity == null)
            throw new NullPointerException("Can't signin to FB: activity is null");
        // An empty or null permissions string is rejected with a NullPointerException, the same
        // type used for the null arguments.
        if(StringUtils.isEmpty(permissions))
            throw new NullPointerException("Can't signin to FB: empty permissions");
        if(callback == null)
            throw new NullPointerException("Can't signin to FB: callback is null");

        // Splits on commas only, so "email,user_birthday" gives {"email", "user_birthday"}. Empty
        // pieces from ",," are skipped, and spaces stay inside tokens.
        StringTokenizer strToken = new StringTokenizer(permissions, ",");
        // The array is sized before any token is consumed, so its length matches the number of
        // tokens the loop fills.
        final String[] permissionsArr = new String[strToken.countTokens()];
        int i = 0;
        while (strToken.hasMoreTokens())
            permissionsArr[i++] = strToken.nextToken();

        /* authorization runs on the UI thread */
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // The activity, permissions and callback are final so this anonymous listener,
                // which runs later, can capture them.
                mFacebook.authorize(activity, permissionsArr, new Facebook.DialogListener() {
                    @Override
                    public void onComplete(Bundle values) {
                        Logger.i("FacebookHelper > authorize -> onComplete");
                        // A successful sign-in gives the callback two completions in turn:
                        // AUTHORIZE with the result Bundle's text, then REQUEST_OWN_INFO with the
                        // raw "me" response if that request succeeds.
                        callback.onFBOperationCompleted(FacebookRequestType.AUTHORIZE, values.toString());
                        mASyncRunner.request("me",
                                new FacebookRequestsListener(
                                        FacebookRequestType.REQUEST_OWN_INFO,
                                        callback
                                )
                        );
                    }

                    @Override
                    public void onFacebookError(FacebookError e) {
                        Logger.w("FacebookHelper > authorize -> onFacebookError: " + e.getMessage());
                        // The SDK error, the dialog error and the cancel path all report as
                        // AUTHORIZE errors, so the callback cannot tell them apart by type.
                        callback.onFBOperationError(FacebookRequestType.AUTHORIZE, e.getMessage());
                    }

                    @Override
                    public void onError(DialogError e) {
                        Logger.w("FacebookHelper > authorize -> onError: " + e.getMessage());
                        callback.onFBOperationError(FacebookRequestType.AUTHORIZE, e.getMessage());
                    }

                    @Override
                    public void onCancel() {
                        Logger.w("FacebookHelper > authorize -> onCancel");
                        // A cancel carries no exception, so a message is built that names the
                        // request type.
                        callback.onFBOperationError(FacebookRequestType.AUTHORIZE,
                                "Facebook operation canceled: " + FacebookRequestType.AUTHORIZE);
                    }
                });
            }
        });
    }

    @Override
    public void doFBSignOut(Context context, IFacebookHelperCallback callback) {
        if(context == null)
            throw new NullPointerException("Can't logout from FB: context is null");
        if(callback == null)
            throw new NullPointerException("Can't logout from FB: callback is null");

        // Logout runs through the asynchronous runner. Its result reaches the callback as LOGOUT
        // through the same listener class the "me" request uses.
        mASyncRunner.logout(
                context,
                new FacebookRequestsListener(
                        FacebookRequestType.LOGOUT,
                        callback
                )
        );
    }

    @Override
    public String getFBAccessToken() {
        return mFacebook.getAccessToken();
    }

    @Override
    public long getFBAccessTokenExpires() {
        return mFacebook.getAccessExpires();
    }

    @Override
    public boolean isFBAccessTokenValid() {
        return mFacebook.isSessionValid();
    }

    @Override
    public void extendFBAccessTokenIfNeeded(final Context context) {
        if(context == null)
            throw new NullPointerException("Can't extend FB token: context is null");

        // Both the SDK's staleness check and the refresh start on the UI thread. Nothing reports
        // back to any callback; the outcome is only logged by extendTokenListener.
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                if (mFacebook.shouldExtendAccessToken()) {
                    Logger.i("Extending FB access token, current accessExpires: " + mFacebook.getAccessExpires());
                    mFacebook.extendAccessToken(context, extendTokenListener);
                }
            }
        });
	}

    /**
     * This field is set by its initializer during construction, so it exists before any posted
     * runnable can use it. Its three handlers only write log lines.
     */
    private final Facebook.ServiceListener extendTokenListener = new Facebook.ServiceListener() {
        @Override
        public void onComplete(Bundle values) {
            Logger.v("FB access token successfully extended: " + values);
        }

        @Override
        public void onFacebookError(FacebookError e) {
            Logger.v("FB error while extended access token: " + e.getMessage());
        }

        @Override
        public void onError(Error e) {
            Logger.v("Error while extended access token: " + e.getMessage());
        }
    };
}
