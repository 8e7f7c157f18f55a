/*
 * Facebook operations used by the app: sign-in and sign-out with results reported through a
 * callback, forwarding of the activity result, and access to and extension of the token.
 */
package ag.shape.groupvox.base.core.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface IFacebookHelper
{
	void fbAuthorizeCallback(int requestCode, int resultCode, Intent data);

	void doFBSignIn(Activity activity, String permissions, IFacebookHelperCallback callback);

	void doFBSignOut(Context context, IFacebookHelperCallback callback);

	String getFBAccessToken();

	long getFBAccessTokenExpires();

	boolean isFBAccessTokenValid();

	void extendFBAccessTokenIfNeeded(Context context);
}
