/*
 * Wraps a Facebook SDK client and its async request runner, built from one app id and a previously
 * saved token and expiry. Sign-in splits the comma-separated permissions, then opens the authorize
 * dialog on the UI thread. On success the callback first gets an AUTHORIZE event with the returned
 * bundle, then a second event, REQUEST_OWN_INFO, carrying the "me" response. The host activity
 * must forward its activity result to `fbAuthorizeCallback` for the dialog flow to complete.
 * Sign-out and token extension also go through the shared client, so the token getters reflect
 * their effects.
 */
package ag.shape.groupvox.base.core.facebook;

import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.utils.Logger;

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

public class FacebookHelper implements IFacebookHelper
{
	/**
	 * Token extension reports only to the log; no caller callback is notified of its success or
	 * failure.
	 */
	private final Facebook.ServiceListener extendTokenListener = new Facebook.ServiceListener()
		{
			@Override
			public void onComplete(Bundle values)
			{
				// The bundle holds the new access token, so it is not logged
				Logger.v("FB access token successfully extended");
			}

			@Override
			public void onFacebookError(FacebookError e)
			{
				Logger.v("FB error while extended access token: " + e.getMessage());
			}

			@Override
			public void onError(Error e)
			{
				Logger.v("Error while extended access token: " + e.getMessage());
			}
		};

	private final Facebook mFacebook;
	private final AsyncFacebookRunner mASyncRunner;

	public FacebookHelper(String appId, String accessToken, long accessTokenExpires)
	{
		if (appId == null)
			throw new NullPointerException("Can't create FB helper: appId is null");

		// The saved token and expiry are restored so `isFBAccessTokenValid` can answer before any
		// sign-in.
		mFacebook = new Facebook(appId);
		mFacebook.setAccessToken(accessToken);
		mFacebook.setAccessExpires(accessTokenExpires);
		mASyncRunner = new AsyncFacebookRunner(mFacebook);
	}

	@Override
	public void fbAuthorizeCallback(int requestCode, int resultCode, Intent data)
	{
		// Call this from the host activity's result handler; it lets the SDK finish the authorize
		// flow started in `doFBSignIn`.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void doFBSignIn(final Activity activity, String permissions, final IFacebookHelperCallback callback)
	{
		if (activity == null)
			throw new NullPointerException("Can't signin to FB: activity is null");
		// An empty permission string is rejected with `NullPointerException`, not
		// `IllegalArgumentException`.
		if (StringUtils.isEmpty(permissions))
			throw new NullPointerException("Can't signin to FB: empty permissions");
		if (callback == null)
			throw new NullPointerException("Can't signin to FB: callback is null");

		// "email,user_birthday" yields two entries; empty tokens are skipped, so "a,,b" gives two,
		// and spaces are kept, so "a, b" gives " b".
		StringTokenizer tokenizer = new StringTokenizer(permissions, ",");
		final String[] permissionsArr = new String[tokenizer.countTokens()];
		for (int i = 0; tokenizer.hasMoreTokens(); i++)
		{
			permissionsArr[i] = tokenizer.nextToken();
		}

		// Authorize shows a dialog, so it is posted to the UI thread and `doFBSignIn` returns
		// before any callback fires.
		PTTApp.getInstance().runInUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// In this case the callback is never invoked, so a caller waiting for a result
				// gets nothing.
				if (activity.isFinishing())
				{
					Logger.d("Do not running FB authorize because host activity is finishing: " + String.valueOf(activity));
				}
				else
				{
					mFacebook.authorize(activity, permissionsArr, new Facebook.DialogListener()
					{
						@Override
						public void onComplete(Bundle values)
						{
							Logger.i("FacebookHelper > authorize -> onComplete");
							// AUTHORIZE is reported before the profile request starts, so the
							// callback always sees it before REQUEST_OWN_INFO.
							callback.onFBOperationCompleted(FacebookRequestType.AUTHORIZE, values.toString());
							mASyncRunner.request("me", new FacebookRequestsListener(FacebookRequestType.REQUEST_OWN_INFO, callback));
						}

						@Override
						public void onFacebookError(FacebookError e)
						{
							Logger.w("FacebookHelper > authorize -> onFacebookError: " + e.getMessage());
							callback.onFBOperationError(FacebookRequestType.AUTHORIZE, e.getMessage());
						}

						@Override
						public void onError(DialogError e)
						{
							Logger.w("FacebookHelper > authorize -> onError: " + e.getMessage());
							callback.onFBOperationError(FacebookRequestType.AUTHORIZE, e.getMessage());
						}

						@Override
						public void onCancel()
						{
							Logger.w("FacebookHelper > authorize -> onCancel");
							// Cancelling is reported as an error, not as a separate outcome.
							callback.onFBOperationError(FacebookRequestType.AUTHORIZE, "Facebook operation canceled: " + FacebookRequestType.AUTHORIZE);
						}
					});
				}
			}
		});
	}

	@Override
	public void doFBSignOut(Context context, IFacebookHelperCallback callback)
	{
		if (context == null)
			throw new NullPointerException("Can't logout from FB: context is null");
		if (callback == null)
			throw new NullPointerException("Can't logout from FB: callback is null");

		// The result arrives asynchronously as a LOGOUT event through `FacebookRequestsListener`.
		mASyncRunner.logout(context, new FacebookRequestsListener(FacebookRequestType.LOGOUT, callback));
	}

	@Override
	public String getFBAccessToken()
	{
		return mFacebook.getAccessToken();
	}

	@Override
	public long getFBAccessTokenExpires()
	{
		return mFacebook.getAccessExpires();
	}

	@Override
	public boolean isFBAccessTokenValid()
	{
		return mFacebook.isSessionValid();
	}

	@Override
	public void extendFBAccessTokenIfNeeded(final Context context)
	{
		if (context == null)
			throw new NullPointerException("Can't extend FB token: context is null");

		PTTApp.getInstance().runInUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The SDK decides whether the token is close enough to expiry; otherwise nothing
				// is done.
				if (mFacebook.shouldExtendAccessToken())
				{
					Logger.i("Extending FB access token, current accessExpires: " + mFacebook.getAccessExpires());
					mFacebook.extendAccessToken(context, extendTokenListener);
				}
			}
		});
	}
}
