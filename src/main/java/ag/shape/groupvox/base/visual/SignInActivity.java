/*
 * Shows the sign-in screen, whose single button starts a VK or a Facebook login depending on
 * PTTApp.isVKVersion(). Both paths queue two tasks on one single-thread executor: first a
 * RequisiteDownloader built from mSettings, then a task that reads the app id and permissions from
 * mSettings. Because the executor runs tasks one at a time in order, the reading task starts only
 * after the downloader task ends. VK login runs VKLoginActivity for a result and finishes in
 * onActivityResult. Facebook login goes through FacebookHelper and returns via
 * onFBOperationCompleted to processFBSucceed. On success a changed account id wipes account
 * settings and stored data and recreates the built-in contacts; the new credentials are then saved
 * and the app moves on to WhatIsGroupVoxActivity or ChatsActivity.
 */
package ag.shape.groupvox.base.visual;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.FlurryManager;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.exceptions.ExceptionsHandlingRunnable;
import ag.shape.groupvox.base.core.facebook.FacebookAccountParams;
import ag.shape.groupvox.base.core.facebook.FacebookHelper;
import ag.shape.groupvox.base.core.facebook.FacebookRequestType;
import ag.shape.groupvox.base.core.vk.VKApiHelper;
import ag.shape.groupvox.base.model.ContactsFactory;
import ag.shape.groupvox.base.storage_service.settings.ISettings;
import ag.shape.groupvox.base.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.NamedThreadFactory;
import ag.shape.groupvox.base.utils.Utils;
import ag.shape.groupvox.base.visual.base.PTTBaseRootActivity;
import ag.shape.groupvox.base.visual.components.SafeToast;
import ag.shape.groupvox.base.visual.settings.SettingsHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.perm.kate.api.User;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends PTTBaseRootActivity implements View.OnClickListener {

	/**
	 * Value of the "source" parameter on the analytics events logged from this screen's options
	 * menu.
	 */
	private static final String FLURRY_SOURCE_PARAM_VALUE = "SingInMenu";
    /**
     * Request code that lets onActivityResult tell the VK login result apart; results with any
     * other code are handed to mFacebookHelper.
     */
    private static final int VK_REQUEST_LOGIN = 1;

    /**
     * One worker thread keeps the auth tasks off the UI thread and runs them strictly in the order
     * they were submitted, which both auth flows rely on.
     */
    private final ExecutorService mAuthExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("fbAuth"));

    /**
     * Clears the base-class flags in the constructor, which runs before onCreate, so this screen
     * neither connects to the gate nor checks a token.
     */
    public SignInActivity() {
		mShouldConnectToGate = false;
		mShouldCheckToken = false;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		
		Button mLoginButton = (Button) findViewById(R.id.fb_login_button);
        mLoginButton.setText(getString(PTTApp.isVKVersion() ? R.string.login_button_label : R.string.login_button_label));
		mLoginButton.setOnClickListener(this);

	}

	@Override
	public void onDestroy() {
		// shutdown() accepts no new tasks but still lets tasks that were already queued run.
		mAuthExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Logger.d("+ " + getClass().getSimpleName() + ".onBackPressed();");
		
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.sign_in_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {				
		final int itemId = item.getItemId();
		if (itemId == R.id.sing_in_opts_menu_about) {
			FlurryManager.logEvent("menu-about", "source", FLURRY_SOURCE_PARAM_VALUE);
			startActivity(new Intent(SignInActivity.this, AboutActivity.class));
			return true;
		} else if (itemId == R.id.sing_in_opts_menu_send_logs) {
			FlurryManager.logEvent("settings-send-logs", "source", FLURRY_SOURCE_PARAM_VALUE);
			SettingsHelper.doSendLogs(mSettings, this);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View view) {
		// A null view or any other id falls through to the warning log at the end.
		if ((view != null) && (view.getId() == R.id.fb_login_button)) {

            // Settings may not be ready yet; refusing the click here keeps the queued auth tasks
            // from reading a null mSettings.
            if (mSettings == null) {
                SafeToast.showToastAnyThread(getString(R.string.please_wait_white_app_initialized));
                return;
            }

            if (!PTTApp.getInstance().isConnectivityAvailable()) {
                SafeToast.showToastAnyThread(getString(R.string.network_unavailable_warning));
                return;
            }

            if (PTTApp.isVKVersion())  {
                FlurryManager.logEvent("connect-vk-clicked");
                this.startVKAuthProcess();
            } else {
                FlurryManager.logEvent("connect-fb-clicked");
                this.startFacebookAuthProcess();
            }

		} else {
			Logger.w('!' + getClass().getSimpleName() + " Clicked on unknown view: " + view + (view != null ? view.getId() : ""));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		Logger.d("+ " + getClass().getSimpleName() + ".onActivityResult();  resultCode: " + resultCode + ", data: " + Utils.dumpAllIntentExtras(data));
		
		super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled VK login, for example one the user denied, leaves
        // the screen as it is.
        if (requestCode == VK_REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {

                // Runs on the auth executor rather than the UI thread because getVKName makes a VK
                // API call before anything is saved.
                this.mAuthExecutor.execute(new ExceptionsHandlingRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // user_id falls back to 0 if the extra is missing, and the token may be
                        // null.
                        long user_id = data.getLongExtra("user_id", 0);
                        String token = data.getStringExtra("token");
                        String accountName = getVKName(token, user_id);

                        final String oldAccountId = mSettings.getStringProperty(StringSettingKeys.VK_ACCOUNT_ID);
                        // Ids are compared as strings, and a null stored id never equals one. A
                        // first sign-in therefore also wipes data and creates contacts. For
                        // example, stored "123" and new 123 keep the data, while new 456 wipes it.
                        if (!StringUtils.equals(oldAccountId, String.valueOf(user_id))) {
                            clearAllAccountProperties(mSettings);
                            mBoundStorageService.cleanAllData();
                            createBuiltInContacts(String.valueOf(user_id), accountName);
                        }


                        // These writes must come after the wipe above, because
                        // clearAllAccountProperties sets these same keys to null.
                        mSettings.setStringProperty(StringSettingKeys.VK_ACCOUNT_ID, String.valueOf(user_id));
                        mSettings.setStringProperty(StringSettingKeys.VK_ACCOUNT_ACCESS_TOKEN, token);
                        mSettings.setStringProperty(StringSettingKeys.VK_ACCOUNT_NAME, accountName);
                        SafeToast.showToastAnyThread(SignInActivity.this, getString(R.string.authorized_as, accountName));
                        switchToNextActivity();
                    }
                }, false));

            }
        }
        else if (mFacebookHelper != null) {
            mFacebookHelper.fbAuthorizeCallback(requestCode, resultCode, data);
        }
		else {
			Logger.w("onActivityResult() called while mFacebookHelper is NULL");

		}
	}

	private void startFacebookAuthProcess() {

        // Queued first, so that the settings read by the next task are taken only after this task
        // finishes.
        this.mAuthExecutor.execute(new ExceptionsHandlingRunnable(new RequisiteDownloader(mSettings)));
        this.mAuthExecutor.execute(new ExceptionsHandlingRunnable(new Runnable() {
            @Override
            public void run() {
                final String fbAppId = mSettings.getStringProperty(StringSettingKeys.FB_APP_ID);
                final String fbPermissions = mSettings.getStringProperty(StringSettingKeys.FB_PERMISSIONS);

                // If the app id or the permissions are null or empty, the flow aborts with a toast
                // and mFacebookHelper keeps its previous value.
                if (StringUtils.isEmpty(fbAppId) || StringUtils.isEmpty(fbPermissions)) {
                    Logger.d("fbAppId: " + fbAppId + ", fbPermissions: " + fbPermissions);
                    SafeToast.showToastAnyThread(getString(R.string.missing_mandatory_requisites_error));
                    return;
                } else {
                    mFacebookHelper = new FacebookHelper(fbAppId, null, 0);
                }

                Logger.d("running FB sign in process, fb_app_id: " + fbAppId + ", perms: " + fbPermissions);
                showProgressBar(getString(R.string.sign_in_loading));
                // This activity is passed as both context and listener, so the results come back
                // through onFBOperationCompleted or onFBOperationError.
                mFacebookHelper.doFBSignIn(SignInActivity.this, fbPermissions, SignInActivity.this);
            }
        }));

	}

    private void startVKAuthProcess() {
        // Same two-step order as the Facebook flow: the downloader runs before the app id and
        // permissions are read.
        this.mAuthExecutor.execute(new ExceptionsHandlingRunnable(new RequisiteDownloader(mSettings),false));
        this.mAuthExecutor.execute(new ExceptionsHandlingRunnable(new Runnable() {
            @Override
            public void run() {

                String vkAppId = mSettings.getStringProperty(StringSettingKeys.VK_APP_ID);
                String vkPermissions = mSettings.getStringProperty(StringSettingKeys.VK_PERMISSIONS);

                if (StringUtils.isEmpty(vkAppId) || StringUtils.isEmpty(vkPermissions)) {
                    Logger.d("vkAppId: " + vkAppId + ", vkPermissions: " + vkPermissions);
                    SafeToast.showToastAnyThread(getString(R.string.missing_mandatory_requisites_error));
                    return;
                }

                Logger.d("running VK sign in process, vkAppId: " + vkAppId + ", perms: " + vkPermissions);

                Intent intent = new Intent();
                // The "permissions" extra is the key VKLoginActivity reads to build its auth URL.
                intent.putExtra("permissions", mSettings.getStringProperty(StringSettingKeys.VK_PERMISSIONS));
                intent.setClass(SignInActivity.this, VKLoginActivity.class);
                // The outcome returns to onActivityResult under VK_REQUEST_LOGIN.
                startActivityForResult(intent, VK_REQUEST_LOGIN);
            }
        }));




    }


	@Override
	public void onFBOperationCompleted(FacebookRequestType requestType, String response) {
		// Only the request for the user's own info finishes sign-in here; all other request types
		// go to the base class.
		if (requestType == FacebookRequestType.REQUEST_OWN_INFO) {
			
			dismissProgressBar();
			
			FacebookAccountParams params;
			try {
				// A response that is not valid JSON is reported through onFBOperationError, which
				// also dismisses the progress bar.
				params = new FacebookAccountParams(new JSONObject(response));
				processFBSucceed(params);
			} catch (JSONException e) {
				String errorText = "Can't parse Facebook response";
				Logger.e(errorText, e);
				onFBOperationError(requestType, errorText);
			}						
			
		} else {
			super.onFBOperationCompleted(requestType, response);			
		}
	}

	@Override
	public void onFBOperationError(FacebookRequestType requestType, String errorText) {
		super.onFBOperationError(requestType, errorText);		
		dismissProgressBar();
	}

	private void processFBSucceed(FacebookAccountParams params) {
		Logger.v("SignInActivity > processFBSucceed > params = " + params);
		// Account data can only be written through an open storage session. Without one, the user
		// gets a timeout toast and nothing is saved.
		if ((mBoundStorageService == null) || !mBoundStorageService.isServiceSessionOpened()) {
			SafeToast.showToastAnyThread(this, getString(R.string.sign_in_operation_timeout));
			return;
		}

		final String oldAccountId = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
		if (!StringUtils.equals(oldAccountId, params.getId())) {
			clearAllAccountProperties(mSettings);
			mBoundStorageService.cleanAllData();			
			createBuiltInContacts(params.getId(), params.getName());
		}

		// Each string save skips null or empty values. If the account is unchanged, an empty value
		// therefore leaves the earlier stored value in place; after a wipe, that key stays null.
		saveFBProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN, mFacebookHelper.getFBAccessToken());
		saveFBProperty(LongSettingKeys.FB_ACCESS_TOKEN_EXPIRES, mFacebookHelper.getFBAccessTokenExpires());
		saveFBProperty(StringSettingKeys.FB_ACCOUNT_ID, params.getId());		
		saveFBProperty(StringSettingKeys.FB_ACCOUNT_NAME, params.getName());
		saveFBProperty(StringSettingKeys.FB_ACCOUNT_GENDER, params.getGender());		
		// Without a birthday the key is left alone, so after a wipe it stays at the 0 written by
		// clearAllAccountProperties.
		if (params.hasBirthday()) {
			saveFBProperty(LongSettingKeys.FB_ACCOUNT_BIRTHDATE, params.getBirthdateTime());
		}

		SafeToast.showToastAnyThread(this, getString(R.string.authorized_as, params.getName()));
		FlurryManager.logEvent("sign-in-completed");

        // Push registration happens only after the access token and account id are stored.
        PTTApp.getInstance().registerInPushService();

		dismissProgressBar();
		switchToNextActivity();		
	}

	/**
	 * Adds the user's own contact, requests its avatar, then adds the system contact; both flows
	 * call this right after cleanAllData.
	 */
	private void createBuiltInContacts(String accountId, String accountName) {
		mBoundStorageService.addContact(ContactsFactory.createMyselfContact(accountId, accountName));
		this.doRequestContactAvatar(accountId);
		mBoundStorageService.addContact(ContactsFactory.SYSTEM_CONTACT);
    }
	

	private void saveFBProperty(StringSettingKeys key, String value) {
		if (StringUtils.isNotEmpty(value)) {
			Logger.v("Saving FB property, key: " + key);
			mSettings.setStringProperty(key, value);
		}
	}

	/**
	 * Unlike the string overload, this one always writes, even a value of 0.
	 */
	private void saveFBProperty(LongSettingKeys key, long value) {
		Logger.v("Saving FB property, key: " + key + "; value: " + value);
		mSettings.setLongProperty(key, value);
	}

	private void switchToNextActivity() {
		Intent intent;
		// The introduction screen is shown until WhatIsGroupVoxActivity sets this flag.
		final boolean isWhatIsGroupVoxAlreadyShown = mSettings.getBooleanProperty(BooleanSettingKeys.WHAT_IS_GROUPVOX_ALREADY_SHOWN);
		if (!isWhatIsGroupVoxAlreadyShown) {
			intent = new Intent(this, WhatIsGroupVoxActivity.class);
		} else {
			intent = new Intent(this, ChatsActivity.class);
		}

		// Together with finish() below, this removes the sign-in screen so that Back cannot return
		// to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear activity history
		startActivity(intent);
		finish();
	}

    /**
     * Clears only the keys of the current build's network. The birthdate is a long property, so it
     * is reset to 0 rather than null.
     */
    private static void clearAllAccountProperties(ISettings settings) {
        if (PTTApp.isVKVersion()) {
            settings.setStringProperty(StringSettingKeys.VK_ACCOUNT_ID, null);
            settings.setStringProperty(StringSettingKeys.VK_ACCOUNT_ACCESS_TOKEN, null);
            settings.setStringProperty(StringSettingKeys.VK_ACCOUNT_NAME, null);
        } else {
            settings.setStringProperty(StringSettingKeys.FB_ACCOUNT_ID, null);
            settings.setStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN, null);
            settings.setStringProperty(StringSettingKeys.FB_ACCOUNT_NAME, null);
            settings.setStringProperty(StringSettingKeys.FB_ACCOUNT_GENDER, null);
            settings.setLongProperty(LongSettingKeys.FB_ACCOUNT_BIRTHDATE, 0);
        }
    }

    /**
     * Returns "first last" for the user. Any exception, including an empty result list, makes it
     * fall back to the id as text; for example, 12345 gives "12345".
     */
    private String getVKName(String token, long user_id){
        String name;

        try {
            VKApiHelper api = new VKApiHelper(token, "YOUR_VK_APP_ID");
            List<User> users = api.getMyNickname(user_id);
            name = users.get(0).first_name + " " + users.get(0).last_name;
        } catch (Exception e) {
            Logger.e("can't parse VK name",e);
            name = String.valueOf(user_id);
        }
        return name;
    }


}
