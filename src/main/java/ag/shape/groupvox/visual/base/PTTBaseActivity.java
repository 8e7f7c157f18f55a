/*
 * Base activity that ties each screen to three local services (storage, gate and media) and
 * supplies default handlers for their events. Binding is chained: onStart binds the storage
 * service or reopens a session on it. When storage reports availability, the settings are read and
 * the stored Facebook token is checked, and only then are the gate and media services bound,
 * because their session parameters use the storage service and its settings. onStop closes every
 * session and onDestroy unbinds through the same proxies used to bind. Sign-out is a relay across
 * worker threads: gate unregistration, its acknowledgement, Facebook sign-out, then the switch to
 * the sign-in screen.
 */
package ag.shape.groupvox.visual.base;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.FlurryManager;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.core.facebook.FacebookHelper;
import ag.shape.groupvox.core.facebook.FacebookRequestType;
import ag.shape.groupvox.core.facebook.IFacebookHelper;
import ag.shape.groupvox.core.facebook.IFacebookHelperCallback;
import ag.shape.groupvox.gate_service.GateServiceBinder;
import ag.shape.groupvox.gate_service.GateServiceConnectionProxy;
import ag.shape.groupvox.gate_service.GateServiceParams;
import ag.shape.groupvox.gate_service.IGateService;
import ag.shape.groupvox.gate_service.IGateServiceConnection;
import ag.shape.groupvox.gate_service.IGateServiceEvents;
import ag.shape.groupvox.media_service.IMediaService;
import ag.shape.groupvox.media_service.IMediaServiceConnection;
import ag.shape.groupvox.media_service.IMediaServiceEvents;
import ag.shape.groupvox.media_service.MediaServiceBinder;
import ag.shape.groupvox.media_service.MediaServiceConnectionProxy;
import ag.shape.groupvox.media_service.MediaServiceParams;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageVoiceStatus;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.storage_service.IStorageServiceConnection;
import ag.shape.groupvox.storage_service.IStorageServiceEvents;
import ag.shape.groupvox.storage_service.StorageServiceBinder;
import ag.shape.groupvox.storage_service.StorageServiceConnectionProxy;
import ag.shape.groupvox.storage_service.StorageServiceParams;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.NotificationCenter;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.SignInActivity;
import ag.shape.groupvox.visual.components.SafeProgressDialog;
import ag.shape.groupvox.visual.components.SafeToast;
import ag.shape.groupvox.visual.dialogs.FBTokenExpiredDialog;
import ag.shape.groupvox.visual.dialogs.PushNotAvailableDialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <b>PTTBaseActivity</b>
 * <p/>
 * Implement basic lifecycle routine:
 * <ul>
 * <li>bind and unbind PTT Services</li>
 * <li>list of common PTTActivity callback
 * <p/>
 */
public abstract class PTTBaseActivity extends SherlockFragmentActivity
        implements IStorageServiceConnection, IGateServiceConnection, IMediaServiceConnection,
        IGateServiceEvents, IStorageServiceEvents, IMediaServiceEvents, IFacebookHelperCallback, BaseDialog.BaseDialogListener {

    /* PTT Services data */
    protected IStorageService mBoundStorageService;
    /**
     * Each service reference is null until its connected callback stores it, and it returns to
     * null on disconnect, so uses are guarded by null checks; the gate and media services are
     * bound only from onStorageAvailable.
     */
    protected IGateService mBoundGateService;
    protected IMediaService mBoundMediaService;
    /**
     * Stays null until onStorageAvailable fetches it from the storage service;
     * getMediaServiceParams reads it without a check, and media binding is started only from
     * onStorageAvailable after it is set.
     */
    protected ISettings mSettings;

    /* Internal FB SDK helper */
    protected IFacebookHelper mFacebookHelper;

    /* Logging control */
    private static final String TAG = "PTTBaseActivity";

    /**
     * Gate connect animation policy
     */
    protected boolean mShouldConnectToGate = true;

    /**
     * Whether to check FB ACCESS token availability
     */
    protected boolean mShouldCheckFBToken = true;

    /**
     * Use lifecycle calls super
     */
    protected boolean mShouldUseActivityLifecycle = true;

    /* Proxies for binding with PTT Services */
    private final StorageServiceConnectionProxy mStorageServiceConnectionProxy = new StorageServiceConnectionProxy(this);
    /**
     * Each proxy is created once with this activity and reused for both binding and unbinding, so
     * onDestroy hands back the same connection objects that were bound.
     */
    private final GateServiceConnectionProxy mGateServiceConnectionProxy = new GateServiceConnectionProxy(this);
    private final MediaServiceConnectionProxy mMediaServiceConnectionProxy = new MediaServiceConnectionProxy(this);

    /**
     * Progress dialog for blocking work such as sign-out; it stays null when
     * mShouldUseActivityLifecycle is false, which makes showProgressBar and dismissProgressBar do
     * nothing.
     */
    private SafeProgressDialog mSpinner;

    protected PTTBaseActivity() {
        Logger.alc(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.alc(this, ".onCreate();");
        // When the flag is false, the superclass onCreate, the action bar setup and the spinner
        // creation are all skipped; a subclass field initializer runs before onCreate, so setting
        // the flag there takes effect here.
        if (mShouldUseActivityLifecycle) {
            // The indeterminate progress feature must be requested before super.onCreate sets up
            // the window; operationInProgress and operationFinished later toggle this indicator.
            getSherlock().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            super.onCreate(savedInstanceState);
            // you can handle action bar item with ID android.R.id.home
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Created once per activity; requestWindowFeature on a dialog only applies before it
            // is first shown, so the title bar is removed here at creation.
            mSpinner = new SafeProgressDialog(this);
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    public void onStart() {
        Logger.alc(this, ".onStart();");
        if (mShouldUseActivityLifecycle) {
            super.onStart();
        }
        // Runs even with the lifecycle flag off and hides the action bar progress indicator at
        // each start; operationInProgress shows it again when a service reports work.
        setSupportProgressBarIndeterminateVisibility(false);

        /* We are interested in master service */
        PTTApp.getInstance().notifyActivityStarted(this);
        // On a restart the storage service is still bound, so only a new session is opened; on the
        // first start it is bound here, and onStorageServiceConnected opens the session instead.
        if (mBoundStorageService != null) {
            mBoundStorageService.openServiceSessionAsync(getStorageServiceParams());
        } else {
            PTTApp.getInstance().bindStorageService(this, mStorageServiceConnectionProxy);
        }

        // The indicator is synced here only for an already bound gate; on first start this happens
        // in onGateServiceConnected.
        if (mBoundGateService != null && mShouldConnectToGate) {
            if (mBoundGateService.isConnected()) {
                stopGateAnimation();
            } else {
                startGateAnimation();
            }
        }

        FlurryManager.startOrContinueFlurrySession(this, true);
    }

    @Override
    public void onStop() {
        Logger.alc(this, ".onStop();");
        if (mShouldUseActivityLifecycle) {
            super.onStop();
        }

        /* Close each service session */
        PTTApp.getInstance().notifyActivityStopped(this);
        // Sessions are closed with this activity as owner, but binding lasts until onDestroy, so
        // onStart can reopen a session on the storage service that is still bound.
        if (mBoundStorageService != null) {
            mBoundStorageService.closeServiceSession(this);
        }
        if (mBoundGateService != null) {
            mBoundGateService.closeServiceSession(this);
        }
        if (mBoundMediaService != null) {
            mBoundMediaService.closeServiceSession(this);
        }
        FlurryManager.endFlurrySession(this);
    }

    @Override
    public void onDestroy() {
        Logger.alc(this, ".onDestroy();");

        /* Unregister and unbind from PTT Services */
        PTTApp app = PTTApp.getInstance();
        // All three proxies are passed to unbind in every case, including when gate and media were
        // never bound because onStorageAvailable returned early; this happens before
        // super.onDestroy.
        app.unbindPTTService(getBaseContext(), mStorageServiceConnectionProxy);
        app.unbindPTTService(getBaseContext(), mGateServiceConnectionProxy);
        app.unbindPTTService(getBaseContext(), mMediaServiceConnectionProxy);
        if (mShouldUseActivityLifecycle) {
            super.onDestroy();
        }
    }

    @Override
    public void onPause() {
        Logger.alc(this, ".onPause();");
        if (mShouldUseActivityLifecycle) {
            super.onPause();
        }
    }

    @Override
    public void onPostResume() {
        Logger.alc(this, ".onPostResume();");
        if (mShouldUseActivityLifecycle) {
            super.onPostResume();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.alc(this, ".onOptionsItemSelected(), item: " + item);
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up always leads to ChatsActivity: CLEAR_TOP removes activities above an existing
                // ChatsActivity in the task, NEW_TASK allows starting it from this context, and
                // finish() removes this screen as well.
                Intent upIntent = new Intent(this, ChatsActivity.class);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
                return true;
        }
        // Items other than home go to the superclass, or are reported as unhandled when lifecycle
        // calls are disabled.
        if (mShouldUseActivityLifecycle) {
            return super.onOptionsItemSelected(item);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Yields e.g. "SignInActivity@1f3a2b", the simple class name plus the hash code in hex,
        // which keeps log lines that print the activity short.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }

    /**
     * Inherit to react on PTT services availability
     *
     * @param service - instance of locally bounded PTT Service
     */
    @Override
    public void onGateServiceConnected(GateServiceBinder service) {
        Logger.plc(this, ".onGateServiceConnected()");
        // Stores the service and opens this activity's session at once; the parameters carry the
        // storage reference and mShouldConnectToGate, both read at this moment.
        mBoundGateService = service.getService();
        mBoundGateService.openServiceSessionAsync(getGateServiceParams());

        // Sets the indicator from the current connection state; later changes arrive through
        // gateConnecting and gateConnectionSucceeded.
        if (mShouldConnectToGate) {
            if (mBoundGateService.isConnected()) {
                stopGateAnimation();
            } else {
                startGateAnimation();
            }
        }
    }

    /**
     * Inherit to react on PTT services unavailability
     */
    @Override
    public void onGateServiceDisconnected() {
        Logger.plc(this, ".onGateServiceDisconnected()");
        mBoundGateService = null;
    }

    @Override
    public void onStorageServiceConnected(StorageServiceBinder service) {
        Logger.plc(this, ".onStorageServiceConnected()");
        // Storage is the first service in the chain and needs nothing else to be ready; gate and
        // media are bound later from onStorageAvailable.
        mBoundStorageService = service.getService();
        mBoundStorageService.openServiceSessionAsync(getStorageServiceParams());

        // With no stored data there is nothing to sign in with, so the user is sent to sign-in at
        // once; activities that clear mShouldCheckFBToken skip this and the token checks in
        // onStorageAvailable.
        if (mShouldCheckFBToken && !mBoundStorageService.hasStorageData()) {
            Logger.i("no storage data available, so switch to SignInActivity now");
            switchToSignInActivity();
        }
    }

    @Override
    public void onStorageServiceDisconnected() {
        Logger.plc(this, ".onStorageServiceDisconnected();");
        mBoundStorageService = null;
    }

    @Override
    public void onMediaServiceConnected(MediaServiceBinder service) {
        Logger.plc(this, ".onMediaServiceConnected();");
        mBoundMediaService = service.getService();
        mBoundMediaService.openServiceSessionAsync(getMediaServiceParams());
    }

    @Override
    public void onMediaServiceDisconnected() {
        Logger.plc(this, ".onMediaServiceDisconnected();");
        mBoundMediaService = null;
    }

    @Override
    public void onFBOperationCompleted(FacebookRequestType requestType, String response) {
        // Only a completed logout is handled. The stored token is blanked, so the next
        // onStorageAvailable finds no requisites, and then the sign-in screen opens; other request
        // types are ignored.
        if (requestType == FacebookRequestType.LOGOUT) {
            mSettings.setStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN, StringUtils.EMPTY);
            switchToSignInActivity();
        }
    }

    @Override
    public void onFBOperationError(FacebookRequestType requestType, String error) {
        // Null or empty error texts are dropped instead of showing a blank toast.
        if (StringUtils.isNotEmpty(error)) {
            SafeToast.showToastAnyThread(this, error);
        }
    }

    /**
     * Leave this activity for the sign-in screen
     */
    protected void switchToSignInActivity() {
        Logger.v("Switching to SignIn activity");
        // Cleared first so later gate callbacks on this finishing activity skip the connection
        // animation, and any gate session parameters built afterwards carry false.
        mShouldConnectToGate = false;
        startActivity(new Intent(this, SignInActivity.class));
        finish();
    }

    protected void doFBLogout() {
        // The gate step needs the network, so when offline, logout stops with a warning and
        // nothing is changed.
        if (!PTTApp.getInstance().isConnectivityAvailable()) {
            Logger.d("Can't make Unreg from Gate: no network connection");
            SafeToast.showToastAnyThread(getString(R.string.network_unavailable_warning));
        } else {
            // Unregistration runs off the UI thread; showProgressBar posts the spinner back to the
            // UI thread, and the chain continues in unregAckReceive, the gate event for the
            // acknowledgement.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.d("Unreg from Gate");

                    showProgressBar(getString(R.string.signing_out_please_wait));
                    // The gate reference is read on this worker thread at call time; it is null if
                    // the gate service has disconnected.
                    if (mBoundGateService != null) {
                        mBoundGateService.unreg();
                    }
                }
            }, "unreg-task").start();
        }
    }

    public void showFBTokenExpiredAlert() {
        // Its positive button is handled in onDialogPositiveClick, which opens the sign-in screen.
        new FBTokenExpiredDialog().showNow(getSupportFragmentManager());
    }

    public void showPushNotAvailableAlert(String pushNotAvailableMsg) {
        // The message text comes from the caller; if the user ticks do-not-show-again and presses
        // the positive button, onDialogPositiveClick stores a flag.
        new PushNotAvailableDialog(pushNotAvailableMsg).showNow(getSupportFragmentManager());
    }

    /* *** IGateServiceEvents *** */

    @Override
    public void gateConnectionSucceeded() {
        Logger.d(getClass().getSimpleName() + " > gateConnectionSucceeded");
        // These gate events drive the indicator directly and do not consult mShouldConnectToGate,
        // unlike the syncs in onStart and onGateServiceConnected.
        stopGateAnimation();
    }

    @Override
    public void gateConnectionFailed(byte errorCode) {
        Logger.d(getClass().getSimpleName() + " > gateConnectionFailed. errorCode:" + errorCode);
        // The raw byte code is shown to the user as it is; e.g. a code of 3 appears as
        // "gateConnectionFailed: 3".
        SafeToast.showToastAnyThread("gateConnectionFailed: " + errorCode);
    }

    @Override
    public void gateConnecting() {
        Logger.d(getClass().getSimpleName() + " > gateConnecting");
        startGateAnimation();
    }

    @Override
    public void alert(String alert) {
        Logger.d(getClass().getSimpleName() + " > alert. alert: " + alert);
        // Gate alerts become info notifications rather than in-activity UI, with the current
        // settings passed to the notification center.
        NotificationCenter.getInstance().createInfoNotification(alert, mSettings);
    }

    @Override
    public void onGroupCreated(Group group) {
        // This handler and the others up to messageVoiceStatusChanged only log; a subclass that
        // needs an event overrides its handler.
        Logger.d(getClass().getSimpleName() + " > onGroupCreated. groupId: " + group.getId());
    }

    @Override
    public void onMessage(Message msg) {
        Logger.d(getClass().getSimpleName() + " > onMessage. msgId: " + msg.getId());
    }

    @Override
    public void onHistoryLoaded(List<Message> messages) {
        Logger.d(getClass().getSimpleName() + " > onHistoryLoaded. messages size: " + messages.size());
    }

    @Override
    public void onFBContactsLoaded(List<Contact> contacts) {
        Logger.d(getClass().getSimpleName() + " > onFBContactsLoaded. contacts size: " + contacts.size());
    }

    @Override
    public void onGroupListChanged(GroupType type) {
        Logger.d(getClass().getSimpleName() + " > onGroupListChanged type:" + type);
    }

    @Override
    public void onContactListChanged(ContactType type) {
        Logger.d(getClass().getSimpleName() + " > onContactListChanged type:" + type);
    }

    @Override
    public void contactAvatarUpdated(String contactId, String hash) {
        Logger.d(getClass().getSimpleName() + " > contactAvatarUpdated. contactId: " + contactId + ", hash:" + hash);
    }

    @Override
    public void groupAvatarUpdated(String groupId, String hash) {
        Logger.d(getClass().getSimpleName() + " > groupAvatarUpdated. groupId: " + groupId + ", hash:" + hash);
    }

    @Override
    public void groupContactsUpdated(Group group) {
        Logger.d(getClass().getSimpleName() + " > groupContactsUpdated. groupId: " + group.getId());
    }

    @Override
    public void groupTopicChanged(Group group) {
        Logger.d(getClass().getSimpleName() + " > groupTopicChanged. groupId: " + group.getId());
    }

    @Override
    public void messageSendStatusChanged(String messageId) {
        Logger.d(getClass().getSimpleName() + " > messageSendStatusChanged. messageId: " + messageId);
    }

    @Override
    public void messageVoiceStatusChanged(String messageId, MessageVoiceStatus status) {
        Logger.d(getClass().getSimpleName() + " > messageVoiceStatusChanged. messageId: " + messageId + " status:" + status);
    }

    @Override
    public void unregAckReceive() {
        Logger.d(getClass().getSimpleName() + " > unregAckReceive");
        // Second step of sign-out, entered on the gate's acknowledgement; it again requires
        // connectivity and, when offline, only warns.
        if (!PTTApp.getInstance().isConnectivityAvailable()) {
            Logger.d("Can't make FB SignOut: no network connection");
            SafeToast.showToastAnyThread(getString(R.string.network_unavailable_warning));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.d("SignOut from Facebook");

                    // Facebook sign-out is attempted only while a token is still stored; the event
                    // log, notification clearing and spinner dismissal happen either way. A
                    // completed sign-out comes back as a LOGOUT result in onFBOperationCompleted.
                    String fbToken = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN);
                    if (StringUtils.isNotEmpty(fbToken)) {
                        // complete logout.
                        mFacebookHelper.doFBSignOut(PTTBaseActivity.this, PTTBaseActivity.this);
                    }
                    FlurryManager.logEvent("sign-out-completed");
                    NotificationCenter.getInstance().cancelAllNotifications();
                    dismissProgressBar();
                }
            }, "signout-task").start();
        }
    }

    @Override
    public void operationInProgress() {
        Logger.d(getClass().getSimpleName() + " > operationInProgress");
        // Service events may arrive off the UI thread, so the indicator change is posted to it;
        // operationFinished below does the same.
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                setSupportProgressBarIndeterminateVisibility(true);
            }
        });
    }

    @Override
    public void operationFinished() {
        Logger.d(getClass().getSimpleName() + " > operationFinished");
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                setSupportProgressBarIndeterminateVisibility(false);
            }
        });
    }

    @Override
    public void onStorageAvailable() {
        Logger.plc(this, ".onStorageAvailable()");
        // Settings are available only once storage reports availability, and everything below
        // depends on them.
        mSettings = mBoundStorageService.getSettings();

        if (mShouldCheckFBToken) {
            // The app id and the token are both needed to build the Facebook helper; the expiry is
            // passed to the helper and used in log output.
            String fbAppId = mSettings.getStringProperty(StringSettingKeys.FB_APP_ID);
            String fbToken = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN);
            long fbAccessExpires = mSettings.getLongProperty(LongSettingKeys.FB_ACCESS_TOKEN_EXPIRES);

            // E.g. a stored app id with an empty token lands here: the user is sent to sign-in,
            // and gate and media are never bound by this activity.
            if (StringUtils.isEmpty(fbToken) || StringUtils.isEmpty(fbAppId)) {
                Logger.i("No valid FB requisites, fb_app_id: " + fbAppId + ", fbToken empty:" + StringUtils.isEmpty(fbToken) + ", fbAccessExpires: " + fbAccessExpires);
                // Not again when onStorageServiceConnected has already left for sign-in.
                if (!isFinishing()) {
                    switchToSignInActivity();
                }
                return;
            }

            // A fresh helper is built from the stored values on every availability callback,
            // replacing any earlier one.
            mFacebookHelper = new FacebookHelper(fbAppId, fbToken, fbAccessExpires);

            // A valid token may be extended through the helper, with this activity as callback. An
            // expired one is blanked in settings and the expired dialog is shown, but gate and
            // media binding still continues below.
            if (mFacebookHelper.isFBAccessTokenValid()) {
                mFacebookHelper.extendFBAccessTokenIfNeeded(this);
            } else {
                Logger.i("FB token expired; fbAccessExpires: " + fbAccessExpires);
                mSettings.setStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN, StringUtils.EMPTY);
                showFBTokenExpiredAlert();
            }
        }

        // Gate and media are bound on first availability and only get a new session when they are
        // already bound, so by the time their connect callbacks run, storage is bound and the
        // settings are loaded.
        if (mBoundGateService == null) {
            PTTApp.getInstance().bindGateService(this, mGateServiceConnectionProxy);
        } else {
            mBoundGateService.openServiceSessionAsync(getGateServiceParams());
        }

        if (mBoundMediaService == null) {
            PTTApp.getInstance().bindMediaService(this, mMediaServiceConnectionProxy);
        } else {
            mBoundMediaService.openServiceSessionAsync(getMediaServiceParams());
        }
    }

    @Override
    public void onContactsLoaded(ContactType type, List<Contact> contacts) {
        Logger.d(getClass().getSimpleName() + " > onContactsLoaded(), type=" + type + ", size= " + contacts.size());
    }

    @Override
    public void onMessagesLoaded(List<Message> messages) {
        Logger.d(getClass().getSimpleName() + " > onMessagesLoaded(), size= " + messages.size());
    }

    @Override
    public void onGroupsLoaded(GroupType type, List<Group> groups) {
        Logger.d(getClass().getSimpleName() + " > onGroupLoaded(), type=" + type + ", size= " + groups.size());
    }

    @Override
    public void onStorageError(Exception ex) {
        Logger.d(getClass().getSimpleName() + " > onStorageError");
        // A storage failure ends this screen: a toast is shown and the activity finishes, posted
        // to the UI thread because the error may be reported from another thread.
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                SafeToast.showToastAnyThread(getString(R.string.app_storage_fatal_error));
                finish();
            }
        });
    }

    @Override
    public void onStubDataGenerated(int groupsCount, int messagesPerGroupCount) {
        Logger.d(getClass().getSimpleName() + " > onStubDataGenerated");
    }

    @Override
    public void onRecordingFinished(long duration) {
        Logger.d(getClass().getSimpleName() + " > onRecordingFinished duration: " + duration);
    }

    @Override
    public void onRecordUploaded() {
        Logger.d(getClass().getSimpleName() + " > onRecordUploaded");
    }

    @Override
    public void onRecordingError() {
        Logger.d(getClass().getSimpleName() + " > onRecordingError");
        // Recording errors are the only media event here that reaches the user; the other media
        // handlers only log.
        SafeToast.showToastAnyThread(getString(R.string.toast_recording_error));
    }

    @Override
    public void onUploadError() {
        Logger.d(getClass().getSimpleName() + " > onUploadError");
    }

    @Override
    public void onPlayingFinished(Message msg) {
        Logger.d(getClass().getSimpleName() + " > onPlayingFinished");
    }

    @Override
    public void onPlayingError(Message msg) {
        Logger.d(getClass().getSimpleName() + " > onPlayingError");
    }

    @Override
    public void onPlayingProgress(Message msg) {
        Logger.v(getClass().getSimpleName() + " > onPlayingProgress msgId:" + msg.getId() + ", progress:" + msg.getPlayingProgress());
    }

    @Override
    public void onRecordDownloaded(long duration) {
        Logger.d(getClass().getSimpleName() + " > onRecordDownloaded");
    }

    @Override
    public void onDialogPositiveClick(BaseDialog dialog) {
        // The positive button on the token-expired dialog leads to sign-in; other dialog types
        // fall through with no action.
        if (dialog instanceof FBTokenExpiredDialog) {
            switchToSignInActivity();
        } else if (dialog instanceof PushNotAvailableDialog) {
            PushNotAvailableDialog dlg = (PushNotAvailableDialog) dialog;
            // The do-not-show-again choice is stored only when settings are loaded; before
            // onStorageAvailable it is dropped.
            if (dlg.isDoNotShowAgainEnabled() && mSettings != null) {
                mSettings.setBooleanProperty(BooleanSettingKeys.DO_NOT_SHOW_PUSH_NOT_AVAILABLE_ALERT, true);
            }
        }
    }

    @Override
    public void onDialogNegativeClick(BaseDialog dialog) {
        //stub
    }

    /**
     * Shows the connection panel and starts its frame animation. Both views are optional, so a
     * layout without the panel does nothing, and a drawable that is not an AnimationDrawable only
     * gets the panel shown.
     */
    private void startGateAnimation() {
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                View gateIndicator = findViewById(R.id.imgGateConnectionAnimationPanel);
                if (gateIndicator != null) {
                    if (gateIndicator.getVisibility() != View.VISIBLE) {
                        gateIndicator.setVisibility(View.VISIBLE);
                    }

                    Drawable drawable = null;
                    ImageView imageView = (ImageView) findViewById(R.id.imgGateConnectionAnimation);
                    if (imageView != null) {
                        drawable = imageView.getDrawable();
                    }
                    if (drawable != null && drawable instanceof AnimationDrawable) {
                        try {
                            final AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
                            frameAnimation.start();
                            Logger.v("gate connection indicator started, activity: " + PTTBaseActivity.this.getClass().getSimpleName());
                        } catch (Throwable ignored) {
                            // Animation failures are logged and swallowed so the indicator cannot
                            // throw into the service callback that triggered it.
                            Logger.e(TAG + " > startGateAnimation > Error start conn2gate anim", ignored);
                        }
                    }
                }
            }
        });
    }

    private void stopGateAnimation() {
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // Stops the animation and then hides the panel; the panel is hidden even when the
                // image or its animation is missing.
                View gateIndicator = findViewById(R.id.imgGateConnectionAnimationPanel);
                if (gateIndicator != null) {
                    Drawable drawable = null;
                    ImageView imageView = (ImageView) findViewById(R.id.imgGateConnectionAnimation);
                    if (imageView != null) {
                        drawable = imageView.getDrawable();
                    }
                    if (drawable != null && drawable instanceof AnimationDrawable) {
                        try {
                            final AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
                            frameAnimation.stop();
                            Logger.v("gate connection indicator stopped, activity: " + PTTBaseActivity.this.getClass().getSimpleName());
                        } catch (Throwable ignored) {
                            Logger.e(TAG + " > startGateAnimation > Error stop conn2gate anim", ignored);
                        }
                    }
                    if (gateIndicator.getVisibility() != View.GONE) {
                        gateIndicator.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Create storage service config
     */
    private StorageServiceParams getStorageServiceParams() {
        return new StorageServiceParams(this);
    }

    /**
     * Create gate service config
     */
    private GateServiceParams getGateServiceParams() {
        // Built at call time, so it reflects the current storage reference and
        // mShouldConnectToGate.
        return new GateServiceParams(this, mBoundStorageService, mShouldConnectToGate);
    }

    /**
     * Create media service config
     */
    private MediaServiceParams getMediaServiceParams() {
        MediaServiceParams params = new MediaServiceParams(this, mBoundStorageService);
        // A non-blank custom media server overrides only the upload address; e.g. "  " counts as
        // blank and falls back to MEDIA_SERVICE_UPLOAD, while downloads always use
        // MEDIA_SERVICE_DOWNLOAD.
        String customMediaServer = mSettings.getStringProperty(StringSettingKeys.CUSTOM_MEDIA_SERVER);
        if (StringUtils.isNotBlank(customMediaServer)) {
            params.mediaServerUpload = customMediaServer;
        } else {
            params.mediaServerUpload = mSettings.getStringProperty(StringSettingKeys.MEDIA_SERVICE_UPLOAD);
        }
        params.mediaServerDownload = mSettings.getStringProperty(StringSettingKeys.MEDIA_SERVICE_DOWNLOAD);

        // Account id, token, last gate server and INST_ID are copied as stored, with no checks for
        // empty values.
        params.userId = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
        params.authToken = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN);
        params.gateIP = mSettings.getStringProperty(StringSettingKeys.LAST_GATE_SERVER);
        params.instId = mSettings.getStringProperty(StringSettingKeys.INST_ID);

        return params;
    }

    protected void showProgressBar() {
        showProgressBar(getString(R.string.progress_bar_please_wait));
    }

    protected void showProgressBar(final String text) {
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // Skipped while finishing so no dialog appears on a window that is going away;
                // callable from any thread because the work is posted to the UI thread.
                if (mSpinner != null && !isFinishing()) {
                    mSpinner.setMessage(text);
                    mSpinner.show();
                }
            }
        });
    }

    protected void dismissProgressBar() {
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers activities with lifecycle calls disabled, where no spinner
                // was created.
                if (mSpinner != null) {
                    mSpinner.safeCancel();
                }
            }
        });
    }

    /**
     * Start activity with group list
     */
    protected void startActivityWithGroupParameter(Class cl, Group chat) {
        startActivity(createIntentWithGroupParameter(this, cl, chat));
    }

    /**
     * Create Intent with group parameters
     */
    public static Intent createIntentWithGroupParameter(Context context, Class cl, Group grp) {
        Intent intent = new Intent(context, cl);
        // The group is wrapped in a one-element list under the "groups" extra, so it travels as a
        // list of Parcelables; e.g. one group becomes a list of size 1.
        ArrayList<Group> array = new ArrayList<Group>();
        array.add(grp);
        intent.putParcelableArrayListExtra("groups", array);
        return intent;
    }

    public void doSendAppInvite() {
        // Plain-text share intent carrying the invite text, shown through a chooser titled from
        // invite_title so the user picks the target app.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text));

        startActivity(Intent.createChooser(share, getString(R.string.invite_title)));
    }
}
