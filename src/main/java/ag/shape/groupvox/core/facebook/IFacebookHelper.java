/*
 * Contract for Facebook session handling. It covers sign-in and sign-out with results sent through
 * IFacebookHelperCallback, passing activity results to the SDK, reading the token and its expiry
 * so they can be stored, and refreshing the token when needed.
 */
package ag.shape.groupvox.core.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Facebook helper: signIn/signOut/authorize callback/extend Access Token/get Access Token/check Access Token is valid
 */
public interface IFacebookHelper {
    void fbAuthorizeCallback(int requestCode, int resultCode, Intent data);
    void doFBSignIn(Activity activity, String permissions, IFacebookHelperCallback callback);
    void doFBSignOut(Context context, IFacebookHelperCallback callback);
    String getFBAccessToken();
    long getFBAccessTokenExpires();
    boolean isFBAccessTokenValid();
    void extendFBAccessTokenIfNeeded(Context context);
}
