/*
 * Runs the FB sign-in screen. A button click, once settings exist and the network is up, queues
 * two tasks on one worker thread: FBRequisiteDownloader stores the app id and permissions, then a
 * second task reads them and starts sign-in through a FacebookHelper. The helper reports back
 * through onActivityResult and the onFBOperation callbacks. A successful own-info result is parsed
 * and passed to processFBSucceed, which resets stored data for a different account, saves the
 * account details and opens the intro screen or the chats list.
 */
package ag.shape.groupvox.visual;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.FlurryManager;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.core.facebook.FacebookAccountParams;
import ag.shape.groupvox.core.facebook.FacebookHelper;
import ag.shape.groupvox.core.facebook.FacebookRequestType;
import ag.shape.groupvox.model.ContactsFactory;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.NamedThreadFactory;
import ag.shape.groupvox.utils.Utils;
import ag.shape.groupvox.visual.base.PTTBaseRootActivity;
import ag.shape.groupvox.visual.components.SafeToast;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends PTTBaseRootActivity implements View.OnClickListener {

    /**
     * A single thread runs queued tasks in the order they were submitted, and the read task in
     * startFacebookAuthProcess depends on that order.
     */
    private final ExecutorService fbAuthExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("fbAuth"));

    {
        // Set in an instance initializer, so these flags are already in place when any base-class
        // lifecycle method runs.
        mShouldConnectToGate = false;
        mShouldCheckFBToken = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);

        final Button mLoginButton = (Button) findViewById(R.id.fb_login_button);
        mLoginButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        Logger.d("+ " + this.getClass().getSimpleName() + ".onBackPressed();");
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown() accepts no new tasks but lets tasks already queued run to the end.
        fbAuthExecutor.shutdown();
    }

    @Override
    public void onClick(View v) {
        if (v != null && v.getId() == R.id.fb_login_button) {
            // Without settings the downloader cannot be created, because its constructor rejects
            // null, so only a wait message is shown.
            if (mSettings == null) {
                SafeToast.showToastAnyThread(getString(R.string.please_wait_white_app_initialized));
            } else {
                if (PTTApp.getInstance().isConnectivityAvailable()) {
                    FlurryManager.logEvent("connect-fb-clicked");
                    startFacebookAuthProcess();
                } else {
                    SafeToast.showToastAnyThread(getString(R.string.network_unavailable_warning));
                }
            }
        } else {
            Logger.w("!" + this.getClass().getSimpleName() + " Clicked on unknown view: " + v + (v != null ? v.getId() : ""));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.d("+ " + this.getClass().getSimpleName() + ".onActivityResult();  resultCode: " + resultCode +
                ", data: " + Utils.dumpAllIntentExtras(data));
        super.onActivityResult(requestCode, resultCode, data);

        if (mFacebookHelper != null) {
            // Sign-in results arrive as an activity result and are passed to the helper; before
            // the first sign-in attempt the helper is null and the result is only logged.
            mFacebookHelper.fbAuthorizeCallback(requestCode, resultCode, data);
        } else {
            Logger.w("onActivityResult() called while mFacebookHelper is NULL");
        }
    }

    private void startFacebookAuthProcess() {
        fbAuthExecutor.execute(new FBRequisiteDownloader(mSettings));

        // Runs on the same single thread, so the requisites are downloaded before they are read here.
        fbAuthExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String fbAppId = mSettings.getStringProperty(StringSettingKeys.FB_APP_ID);
                final String fbPermission = mSettings.getStringProperty(StringSettingKeys.FB_PERMISSIONS);
                // Both values must be non-empty. A failed download or a response missing a key
                // ends with an error toast, unless values stored by an earlier run are still
                // present.
                if (!StringUtils.isEmpty(fbAppId) && !StringUtils.isEmpty(fbPermission)) {
                    // A new helper is created on every attempt, and processFBSucceed later reads
                    // the access token from this instance.
                    mFacebookHelper = new FacebookHelper(fbAppId, null,
                            0);
                    Logger.d("running FB sign in process, fb_app_id: " + fbAppId + ", perms: " + fbPermission);
                    showProgressBar(getString(R.string.fb_loading));
                    mFacebookHelper.doFBSignIn(SignInActivity.this, fbPermission, SignInActivity.this);
                } else {
                    Logger.d("fbAppId: " + fbAppId + ", fbPermissions: " + fbPermission);
                    SafeToast.showToastAnyThread(getString(R.string.missing_mandatory_fb_requisites_error));
                }
            }
        });
    }

    @Override
    public void onFBOperationCompleted(final FacebookRequestType requestType, final String response) {
        // Only the own-info result is handled here; other request types go to the base class.
        if (requestType == FacebookRequestType.REQUEST_OWN_INFO) {
            dismissProgressBar();
            try {
                processFBSucceed(new FacebookAccountParams(new JSONObject(response)));
            } catch (JSONException e) {
                final String errorMessage = "Can't parse Facebook response";
                Logger.e(errorMessage, e);

                // Routed through onFBOperationError so the base error handling and the
                // progress-bar dismissal run as for any other failure.
                onFBOperationError(requestType, errorMessage);
            }
        } else {
            super.onFBOperationCompleted(requestType, response);
        }
    }

    @Override
    public void onFBOperationError(final FacebookRequestType requestType, final String error) {
        super.onFBOperationError(requestType, error);
        dismissProgressBar();
    }

    private void processFBSucceed(FacebookAccountParams fbData) {
        Logger.v("SignInActivity > processFBSucceed > params = " + fbData);

        // Account data is written only while the storage session is open; otherwise a timeout
        // message is shown and nothing is saved.
        if (mBoundStorageService != null && mBoundStorageService.isServiceSessionOpened()) {
            final String oldAccountId = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
            // StringUtils.equals is null-safe, so on a first sign-in with no stored id the check
            // is true and the reset runs. Signing in again with the same id keeps the existing
            // data.
            if (!StringUtils.equals(oldAccountId, fbData.getId())) {
                clearAllFBProperties(mSettings);
                mBoundStorageService.cleanAllData();
                // After cleanAllData the contact list is rebuilt with the user's own contact and
                // the system contact.
                mBoundStorageService.addContact(ContactsFactory.createMyselfContact(fbData.getId(), fbData.getName()));
                mBoundStorageService.addContact(ContactsFactory.SYSTEM_CONTACT);
            }

            saveFBProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN, mFacebookHelper.getFBAccessToken());
            saveFBProperty(LongSettingKeys.FB_ACCESS_TOKEN_EXPIRES, mFacebookHelper.getFBAccessTokenExpires());
            saveFBProperty(StringSettingKeys.FB_ACCOUNT_ID, fbData.getId());
            saveFBProperty(StringSettingKeys.FB_ACCOUNT_NAME, fbData.getName());
            saveFBProperty(StringSettingKeys.FB_ACCOUNT_GENDER, fbData.getGender());
            // The birthdate is written only when present, so an account without one keeps the 0
            // set by clearAllFBProperties or the value from an earlier save.
            if (fbData.hasBirthday()) {
                saveFBProperty(LongSettingKeys.FB_ACCOUNT_BIRTHDATE, fbData.getBirthdateTime());
            }

            SafeToast.showToastAnyThread(this, getString(R.string.fb_authorized_as, fbData.getName()));
            FlurryManager.logEvent("sign-in-completed");
            dismissProgressBar();
            switchToNextActivity();
        } else {
            SafeToast.showToastAnyThread(this, getString(R.string.fb_operation_timeout));
        }
    }

    private void saveFBProperty(StringSettingKeys key, final String strValue) {
        // Empty or null values are skipped, so a stored value is never replaced with nothing; for
        // example, a missing gender keeps the old one.
        if (StringUtils.isNotEmpty(strValue)) {
            Logger.v("Saving FB property, key: " + key);
            mSettings.setStringProperty(key, strValue);
        }
    }

    private void saveFBProperty(LongSettingKeys key, long longValue) {
        Logger.v("Saving FB property, key: " + key + "; value: " + longValue);
        mSettings.setLongProperty(key, longValue);
    }


    private void switchToNextActivity() {
        final Intent intent;

        // The intro screen is shown until WhatIsGroupVoxActivity sets this flag; after that,
        // sign-in goes straight to the chats list.
        if (!mSettings.getBooleanProperty(BooleanSettingKeys.WHAT_IS_GROUPVOX_ALREADY_SHOWN)) {
            intent = new Intent(this, WhatIsGroupVoxActivity.class);
        } else {
            intent = new Intent(this, ChatsActivity.class);
        }

        // finish() removes this screen from the back stack, and CLEAR_TOP drops any activities
        // above an existing instance of the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private static void clearAllFBProperties(final ISettings settings) {
        // Null for the strings and 0 for the birthdate serve as the cleared state before a
        // different account's details are saved.
        settings.setStringProperty(StringSettingKeys.FB_ACCOUNT_ID, null);
        settings.setStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN, null);
        settings.setStringProperty(StringSettingKeys.FB_ACCOUNT_NAME, null);
        settings.setStringProperty(StringSettingKeys.FB_ACCOUNT_GENDER, null);
        settings.setLongProperty(LongSettingKeys.FB_ACCOUNT_BIRTHDATE, 0);
    }
}
