/*
 * Base activity that ties each screen to three bound app services (storage, gate, media) and
 * reacts to their callbacks. In onStart the storage service is bound, or its session is reopened;
 * once storage reports availability, onStorageAvailable loads settings, checks the social-network
 * token and then binds or reopens the gate and media services, so those two depend on storage
 * being ready first. Gate callbacks drive a connection animation and flush queued avatar requests,
 * while gate and storage operation callbacks share one counter that drives the action bar spinner.
 * Sign-out runs in two steps: doLogout sends an unreg to the gate, and unregAckReceive clears
 * tokens and notifications. onStop closes every session and onDestroy unbinds all three services.
 */
package ag.shape.groupvox.base.visual.base;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.FlurryManager;
import ag.shape.groupvox.base.core.ImagesStore;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.PTTConstants;
import ag.shape.groupvox.base.core.facebook.FacebookHelper;
import ag.shape.groupvox.base.core.facebook.FacebookRequestType;
import ag.shape.groupvox.base.core.facebook.IFacebookHelper;
import ag.shape.groupvox.base.core.facebook.IFacebookHelperCallback;
import ag.shape.groupvox.base.core.priority_settings.BooleanPrioritySettingKeys;
import ag.shape.groupvox.base.core.vk.VKApiHelper;
import ag.shape.groupvox.base.gate_service.GateServiceBinder;
import ag.shape.groupvox.base.gate_service.GateServiceConnectionProxy;
import ag.shape.groupvox.base.gate_service.GateServiceParams;
import ag.shape.groupvox.base.gate_service.IGateService;
import ag.shape.groupvox.base.gate_service.IGateServiceConnection;
import ag.shape.groupvox.base.gate_service.IGateServiceEvents;
import ag.shape.groupvox.base.media_service.IMediaService;
import ag.shape.groupvox.base.media_service.IMediaServiceConnection;
import ag.shape.groupvox.base.media_service.IMediaServiceEvents;
import ag.shape.groupvox.base.media_service.MediaServiceBinder;
import ag.shape.groupvox.base.media_service.MediaServiceConnectionProxy;
import ag.shape.groupvox.base.media_service.MediaServiceParams;
import ag.shape.groupvox.base.media_service.media_errors.MediaError;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageVoiceStatus;
import ag.shape.groupvox.base.push_service.GCMHelper;
import ag.shape.groupvox.base.storage_service.IStorageService;
import ag.shape.groupvox.base.storage_service.IStorageServiceConnection;
import ag.shape.groupvox.base.storage_service.IStorageServiceEvents;
import ag.shape.groupvox.base.storage_service.StorageServiceBinder;
import ag.shape.groupvox.base.storage_service.StorageServiceConnectionProxy;
import ag.shape.groupvox.base.storage_service.StorageServiceParams;
import ag.shape.groupvox.base.storage_service.settings.ISettings;
import ag.shape.groupvox.base.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.NotificationCenter;
import ag.shape.groupvox.base.visual.ChatsActivity;
import ag.shape.groupvox.base.visual.FullScreenWebViewActivity;
import ag.shape.groupvox.base.visual.SignInActivity;
import ag.shape.groupvox.base.visual.VKCAPTCHAActivity;
import ag.shape.groupvox.base.visual.components.SafeProgressDialog;
import ag.shape.groupvox.base.visual.components.SafeToast;
import ag.shape.groupvox.base.visual.dialogs.FBTokenExpiredDialog;
import ag.shape.groupvox.base.visual.dialogs.InviteWallPostConfirmDialog;
import ag.shape.groupvox.base.visual.dialogs.PushNotAvailableDialog;
import ag.shape.groupvox.base.visual.dialogs.SendInvitePMConfirmDialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Implements the connection and event interfaces of all three services plus the dialog listener,
 * so subclasses override only the events they care about. Most event handlers here only log; the
 * message and contact handlers also feed the avatar request path.
 */
public abstract class PTTBaseActivity extends SherlockFragmentActivity implements IStorageServiceConnection,
		IGateServiceConnection, IMediaServiceConnection, IGateServiceEvents, IStorageServiceEvents, IMediaServiceEvents,
		IFacebookHelperCallback, BaseDialog.BaseDialogListener {

	/**
	 * Static, so it is shared by every instance of every subclass; it serializes queuing in
	 * doRequestContactAvatar with draining in sendPendingAvatarRequests, even though each instance
	 * has its own pending list.
	 */
	private static final Object AVATAR_REQUESTS_LOCK = new Object();

	/**
	 * Created only in onCreate when the lifecycle flag is set; showProgressBar and
	 * dismissProgressBar check for null, so subclasses that turn the lifecycle off just get no
	 * spinner.
	 */
	private SafeProgressDialog mSpinner;
	/**
	 * Assigned only in checkFBToken once both the FB app id and the token are non-empty;
	 * unregAckReceive uses it only when a FB token is stored.
	 */
	protected IFacebookHelper mFacebookHelper;
	/**
	 * Passed into GateServiceParams and checked before any connection animation;
	 * switchToSignInActivity clears it so a finishing activity neither animates nor asks the gate
	 * to connect.
	 */
	protected boolean mShouldConnectToGate = true;

	// flag showing that we should check activity's token;
	// if it doesn't exist, switch to SignIn activity
	protected boolean mShouldCheckToken = true;

	/**
	 * When false, onCreate does nothing at all (no super call, no spinner, no audioManager) and
	 * the other lifecycle overrides skip their super calls, but onStart and onStop still run their
	 * service session work.
	 */
	protected boolean mShouldUseActivityLifecycle = true;

	/**
	 * Set in the matching onXxxServiceConnected callback and cleared on disconnect; null means not
	 * bound yet, and every use below checks for that first.
	 */
	protected IStorageService mBoundStorageService;
	protected IGateService mBoundGateService;
	protected IMediaService mBoundMediaService;

	/**
	 * Null until onStorageAvailable runs; the token checks, media params, invites and FB logout
	 * all read it and so depend on storage having become available.
	 */
	protected ISettings mSettings;
	protected AudioManager audioManager;

	/**
	 * One proxy per service for the activity's whole life, so the object passed to bind in onStart
	 * or onStorageAvailable is the same one unbound in onDestroy.
	 */
	private final StorageServiceConnectionProxy mStorageServiceConnectionProxy = new StorageServiceConnectionProxy(
			this);
	private final GateServiceConnectionProxy mGateServiceConnectionProxy = new GateServiceConnectionProxy(this);
	private final MediaServiceConnectionProxy mMediaServiceConnectionProxy = new MediaServiceConnectionProxy(this);

	/**
	 * Number of gate and storage operations still running; the action bar progress stays visible
	 * while it is above zero. It is read and written only under this object's monitor.
	 */
	private int mOperationsCounter = 0;

	/**
	 * Contact ids whose avatar was wanted while the gate was not authorized; drained by
	 * sendPendingAvatarRequests after the gate connects. An id can be queued more than once, and
	 * the drain re-checks the avatar file before each request.
	 */
	private final List<String> mContactsToRequestAvatar = new ArrayList<String>();

	protected PTTBaseActivity() {
		Logger.alc(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.alc(this, ".onCreate();");
		if (mShouldUseActivityLifecycle) {
			// Window features have to be requested before super.onCreate and any content view;
			// this one enables the action bar progress that the operations counter toggles.
			getSherlock().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			super.onCreate(savedInstanceState);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setLogo(R.drawable.app_action_bar_icon);
			// The spinner dialog is built once and reused; showProgressBar only swaps its message
			// text.
			mSpinner = new SafeProgressDialog(this);
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
	}

	@Override
	public void onStart() {
		Logger.alc(this, ".onStart();");
		if (mShouldUseActivityLifecycle) {
			super.onStart();
		}

		// Starts with the progress hidden because onStop reset the operations counter to zero and
		// any operations of the old sessions are no longer counted.
		setSupportProgressBarIndeterminateVisibility(false);

		PTTApp.getInstance().notifyActivityStarted(this);

		// A storage service still bound from an earlier start only needs its session reopened,
		// since onStop closed it; otherwise binding leads to onStorageServiceConnected, which
		// opens it. Gate and media sessions are opened from onStorageAvailable rather than here.
		if (mBoundStorageService != null) {
			mBoundStorageService.openServiceSessionAsync(getStorageServiceParams());
		} else {
			PTTApp pttApp = PTTApp.getInstance();
			pttApp.bindStorageService(this, mStorageServiceConnectionProxy);
		}
		//start connection animation, if needed
		if (mBoundGateService != null && mShouldConnectToGate){
			if (mBoundGateService.isAuthorized()) {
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

		// Sessions are closed here to mirror their opening in onStart, but the services stay bound
		// until onDestroy, so the next onStart can just reopen them.
		PTTApp.getInstance().notifyActivityStopped(this);

		if (mBoundStorageService != null) {
			mBoundStorageService.closeServiceSession(this);
		}

		if (mBoundGateService != null) {
			// The reset is done under the same monitor as the synchronized operation callbacks;
			// finish callbacks that still arrive for closed operations are then held at zero by
			// their greater-than-zero check.
			synchronized (this) {
				mBoundGateService.closeServiceSession(this);
				mOperationsCounter = 0;
			}
		}

		if (mBoundMediaService != null) {
			mBoundMediaService.closeServiceSession(this);
		}

		FlurryManager.endFlurrySession(this);
	}

	@Override
	public void onDestroy() {
		Logger.alc(this, ".onDestroy();");

		PTTApp pttApp = PTTApp.getInstance();
		// All three proxies are unbound whether or not each service ever got bound; gate and media
		// are bound only after storage became available.
		pttApp.unbindPTTService(getBaseContext(), mStorageServiceConnectionProxy);
		pttApp.unbindPTTService(getBaseContext(), mGateServiceConnectionProxy);
		pttApp.unbindPTTService(getBaseContext(), mMediaServiceConnectionProxy);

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
		Logger.alc(this, ".onOptionsItemSelected(), item: " + item.getTitle());
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation always leads to ChatsActivity; CLEAR_TOP brings an existing instance
			// forward and drops the activities above it, and finish removes this one as well.
			Intent parentActivityIntent = new Intent(this, ChatsActivity.class);
			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(parentActivityIntent);
			finish();
			handled = true;
			break;

		default:
			// Other items go to super only when the lifecycle is on; otherwise false is returned,
			// so they count as unhandled.
			if (mShouldUseActivityLifecycle) {
				handled = super.onOptionsItemSelected(item);
			}
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys always change STREAM_MUSIC with the system volume UI, so for example
		// VOLUME_UP calls ADJUST_RAISE on that stream and the event is consumed by returning true.
		// Other keys, or a missing audioManager, fall back to super.
		boolean handled = true;
		if (mShouldUseActivityLifecycle && audioManager != null) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI);
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	// Workaround for Android bug 19917
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A null bundle is replaced and a fixed entry is added, so super always receives a
		// non-null, non-empty bundle.
		if (outState == null) {
			outState = new Bundle();
		}
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public String toString() {
		// Gives a short identity such as "ChatsActivity@1a2b3c" (simple name plus hex hash code),
		// which appears in the Logger.alc and plc lines.
		return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
	}

	@Override
	public void onGateServiceConnected(GateServiceBinder service) {
		Logger.plc(this, ".onGateServiceConnected()");
		mBoundGateService = service.getService();
		// The gate params carry the current storage reference and mShouldConnectToGate, so a gate
		// bound after a sign-in redirect is told not to connect.
		mBoundGateService.openServiceSessionAsync(getGateServiceParams());
		//start connection animation, if needed
		if (mShouldConnectToGate){
			if (mBoundGateService.isAuthorized()) {
				stopGateAnimation();
			} else {
				startGateAnimation();
			}
		}
	}

	@Override
	public void onGateServiceDisconnected() {
		Logger.plc(this, ".onGateServiceDisconnected()");
		// Only the reference is cleared; onStorageAvailable binds the gate again when it finds it
		// null.
		mBoundGateService = null;
	}

	@Override
	public void onStorageServiceConnected(StorageServiceBinder service) {
		Logger.plc(this, ".onStorageServiceConnected()");
		mBoundStorageService = service.getService();
		mBoundStorageService.openServiceSessionAsync(getStorageServiceParams());

		// No stored data means no signed-in account, so the screen is replaced by sign-in;
		// subclasses that clear mShouldCheckToken are never redirected here.
		if (mShouldCheckToken && !mBoundStorageService.hasStorageData()) {
			// user isn't signed in, so let's switch to SignInActivity now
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
		// Only LOGOUT completion is acted on: the stored FB token is cleared and the user is sent
		// to sign-in. Other request types, such as token extension, are ignored here.
		if (requestType == FacebookRequestType.LOGOUT) {
			mSettings.setStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN, StringUtils.EMPTY);
			switchToSignInActivity();
		}
	}

	@Override
	public void onFBOperationError(FacebookRequestType requestType, String error) {
		// Empty or null error texts are dropped without a toast.
		if (StringUtils.isNotEmpty(error)) {
			SafeToast.showToastAnyThread(PTTBaseActivity.this, error);
		}
	}

	protected void switchToSignInActivity() {
		Logger.v("Switching to SignIn activity");
		// Cleared before finishing so later gate params and animation checks in this instance
		// treat the gate as not wanted.
		mShouldConnectToGate = false;
		Intent intentSignInActivity = new Intent(PTTBaseActivity.this, SignInActivity.class);
		startActivity(intentSignInActivity);
		// finish removes this screen, so Back from sign-in does not return to it.
		finish();
	}

	protected void doLogout() {
		// check network connection
		if (!PTTApp.getInstance().isConnectivityAvailable()) {
			Logger.d("Can't make Unreg from Gate: no network connection");
			SafeToast.showToastAnyThread(getString(R.string.network_unavailable_warning));
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Logger.d("Unreg from Gate");
					// showProgressBar posts its work to the UI thread itself, so it can be called
					// from this worker.
					showProgressBar(getString(R.string.signing_out_please_wait));
					if (mBoundGateService != null) {
						mBoundGateService.unreg();
					}
				}
			}, "unreg-task").start();
		}
	}

	public void showFBTokenExpiredAlert() {
		new FBTokenExpiredDialog().showNow(this);
	}

	public void showPushNotAvailableAlert(final String pushNotAvailableMsg) {
		new PushNotAvailableDialog(pushNotAvailableMsg).showNow(this);
	}

	@Override
	public void gateConnectionSucceeded() {
		Logger.d(getClass().getSimpleName() + " > gateConnectionSucceeded");
		// Once connected, the indicator is hidden, media messages that were waiting are sent, and
		// avatar ids queued while the gate was unauthorized are requested.
		stopGateAnimation();
		if (mBoundMediaService != null) {
			mBoundMediaService.sendPendingMessages();
		}
		sendPendingAvatarRequests();
	}

	@Override
	public void gateConnectionFailed(byte errorCode) {
		Logger.d(getClass().getSimpleName() + " > gateConnectionFailed. errorCode:" + errorCode);
		// The raw error code is shown to the user as is.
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
		// Gate alerts become info notifications, built with the current settings.
		NotificationCenter.getInstance().createInfoNotification(alert, mSettings);
	}

	@Override
	public void onGroupCreated(Group group) {
		Logger.d(getClass().getSimpleName() + " > onGroupCreated. groupId: " + group.getId());

	}

	@Override
	public void onMessage(Message msg) {
		Logger.d(getClass().getSimpleName() + " > onMessage. msgId: " + msg.getId());
		// Every incoming message asks for its author's avatar; doRequestContactAvatar skips
		// authors whose avatar file already exists.
		doRequestContactAvatar(msg.getAuthor().getId());
	}

	@Override
	public void onHistoryLoaded(String groupId, List<Message> messages) {
		Logger.d(getClass().getSimpleName() + " > onHistoryLoaded. messages groupId=" + groupId + ", size="
				+ messages.size());
		// Avatar work for a whole history batch runs on a background thread, so this callback
		// returns at once.
		doProcessAvatarsForMessages(messages);
	}

	@Override
	public void onNativeContactsLoaded(List<Contact> contacts) {
		Logger.d(getClass().getSimpleName() + " > onNativeContactsLoaded. contacts size: " + contacts.size());
		// Same background avatar pass as for other contact loads, with SYSTEM contacts skipped
		// inside.
		doProcessAvatarsForContacts(contacts);
	}

	@Override
	public void onRecentContactsChanged(ContactType type, List<Contact> contacts) {
		Logger.d(getClass().getSimpleName() + " > onRecentContactsChanged(), type: " + type + ", size= "
				+ contacts.size());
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
		Logger.d(getClass().getSimpleName() + " > messageVoiceStatusChanged. messageId: " + messageId + " status:"
				+ status);
	}

	@Override
	public void unregAckReceive() {
		Logger.d(getClass().getSimpleName() + " > unregAckReceive");

		// check network connection
		if (!PTTApp.getInstance().isConnectivityAvailable()) {
			Logger.d("Can't make SignOut: no network connection");
			SafeToast.showToastAnyThread(getString(R.string.network_unavailable_warning));
		} else {
			// Step two of sign-out runs on a worker. The VK build clears web cookies and the VK
			// token and goes to sign-in directly. The FB build only starts the FB sign-out, and
			// the move to sign-in happens in onFBOperationCompleted for LOGOUT; with no stored FB
			// token that path does not leave this activity.
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (PTTApp.isVKVersion()) {
						Logger.d("SignOut from VK");
						try {
							// CookieSyncManager.createInstance is required before CookieManager is
							// used on older Android versions.
							CookieSyncManager.createInstance(PTTBaseActivity.this);
							CookieManager cookieManager = CookieManager.getInstance();
							if (cookieManager.hasCookies()) {
								cookieManager.removeAllCookie();
							}
							mSettings.setStringProperty(StringSettingKeys.VK_ACCOUNT_ACCESS_TOKEN, StringUtils.EMPTY);
							switchToSignInActivity();
						} catch (Exception ex) {
							// A failure here skips the token reset and the sign-in switch, but the
							// common cleanup below still runs.
							Logger.e("SignOut from VK error:", ex);
						}
					} else {
						Logger.d("SignOut from Facebook");
						String accessToken = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN);
						if (StringUtils.isNotEmpty(accessToken)) {
							mFacebookHelper.doFBSignOut(PTTBaseActivity.this, PTTBaseActivity.this);
						}
					}
					// Common cleanup for both builds: flags that no push token should be requested
					// afterwards, unregisters from GCM and hides the spinner shown by doLogout.
					FlurryManager.logEvent("sign-out-completed");
					NotificationCenter.getInstance().cancelAllNotifications();
					PTTApp.getInstance().getPrioritySetting()
							.setBooleanPrioritySetting(
									BooleanPrioritySettingKeys.REQUEST_PUSH_TOKEN_AFTER_PUSH_TOKEN_UNREGISTERED, false);
					GCMHelper.unregisterInGCMService();
					dismissProgressBar();
				}
			}, "signout-task").start();
		}
	}

	@Override
	public synchronized void operationInProgress() {
		Logger.d(getClass().getSimpleName() + " > operationInProgress");
		mOperationsCounter++;
		PTTApp.getInstance().runInUIThread(new Runnable() {

			@Override
			public void run() {
				setSupportProgressBarIndeterminateVisibility(true);
			}
		});
	}

	@Override
	public synchronized void operationFinished() {
		Logger.d(getClass().getSimpleName() + " > operationFinished");
		// The decrement stops at zero so extra finish calls cannot go negative. Example: two
		// operations start (counter 2), one finishes (1, progress stays), then the other finishes
		// (0, progress hidden).
		if (mOperationsCounter > 0) {
			mOperationsCounter--;
		}

		if (mOperationsCounter <= 0) {
			PTTApp.getInstance().runInUIThread(new Runnable() {

				@Override
				public void run() {
					setSupportProgressBarIndeterminateVisibility(false);
				}
			});
		}
	}

	@Override
	public synchronized void storageOperationInProgress() {
		Logger.d(getClass().getSimpleName() + " > storageOperationInProgress");
		mOperationsCounter++;
		PTTApp.getInstance().runInUIThread(new Runnable() {

			@Override
			public void run() {
				setSupportProgressBarIndeterminateVisibility(true);
			}
		});
	}

	@Override
	public synchronized void storageOperationFinished() {
		Logger.d(getClass().getSimpleName() + " > storageOperationFinished");
		if (mOperationsCounter > 0) {
			mOperationsCounter--;
		}

		if (mOperationsCounter <= 0) {
			PTTApp.getInstance().runInUIThread(new Runnable() {

				@Override
				public void run() {
					setSupportProgressBarIndeterminateVisibility(false);
				}
			});
		}
	}

	@Override
	public void goTo(String url) {
		// Only the VK build opens the URL, in VKCAPTCHAActivity; any other build just logs an
		// error.
		if (PTTApp.isVKVersion()) {
			Intent intent = new Intent(this, VKCAPTCHAActivity.class);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} else {
			Logger.e("not supported");
		}
	}

	@Override
	public void onStorageAvailable() {
		Logger.plc(this, ".onStorageAvailable()");

		// Must be set first: the token checks and getMediaServiceParams below read it.
		mSettings = mBoundStorageService.getSettings();

		// A failed check calls switchToSignInActivity, but the binding below still runs; by then
		// mShouldConnectToGate is false, so the gate params ask the gate not to connect.
		if (mShouldCheckToken) {
			if (PTTApp.isVKVersion()) {
				checkVKToken();
			} else {
				checkFBToken();
			}
		}
		// On the first availability the gate and media services are bound, and their connected
		// callbacks open the sessions. If they are still bound from an earlier start, only the
		// sessions closed in onStop are reopened.
		if (mBoundGateService == null) {
			PTTApp pttApp = PTTApp.getInstance();
			pttApp.bindGateService(this, mGateServiceConnectionProxy);
		} else {
			mBoundGateService.openServiceSessionAsync(getGateServiceParams());
		}

		if (mBoundMediaService == null) {
			PTTApp pttApp = PTTApp.getInstance();
			pttApp.bindMediaService(this, mMediaServiceConnectionProxy);
		} else {
			mBoundMediaService.openServiceSessionAsync(getMediaServiceParams());
		}
	}

	private void checkVKToken() {
		// Both the VK app id and the access token must be non-empty; no expiry is checked for VK.
		final String vkAppId = mSettings.getStringProperty(StringSettingKeys.VK_APP_ID);
		final String vkAccessToken = mSettings.getStringProperty(StringSettingKeys.VK_ACCOUNT_ACCESS_TOKEN);

		if (StringUtils.isEmpty(vkAppId) || StringUtils.isEmpty(vkAccessToken)) {
			Logger.i("No valid VK requisites, kvAppId: " + vkAppId + " vkAccessToken empty:"
					+ StringUtils.isEmpty(vkAccessToken));
			switchToSignInActivity();
		}
	}

	private void checkFBToken() {

		final String fbAppId = mSettings.getStringProperty(StringSettingKeys.FB_APP_ID);
		final String fbAccessToken = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN);
		// The expiry is only logged and handed to FacebookHelper, which decides validity.
		final long fbAccessExpires = mSettings.getLongProperty(LongSettingKeys.FB_ACCESS_TOKEN_EXPIRES);
		if (StringUtils.isEmpty(fbAccessToken) || StringUtils.isEmpty(fbAppId)) {
			Logger.i("No valid FB requisites, fb_app_id: " + fbAppId + ", fbToken empty:"
					+ StringUtils.isEmpty(fbAccessToken) + ", fbAccessExpires: " + fbAccessExpires);
			switchToSignInActivity();
		} else {
			mFacebookHelper = new FacebookHelper(fbAppId, fbAccessToken, fbAccessExpires);
			// A valid token may be extended, with this activity receiving the callbacks. An
			// expired one is wiped and the expiry dialog is shown, and its positive button leads
			// to sign-in through onDialogPositiveClick.
			if (mFacebookHelper.isFBAccessTokenValid()) {
				mFacebookHelper.extendFBAccessTokenIfNeeded(this);
			} else {
				Logger.i("FB token expired; fbAccessExpires: " + fbAccessExpires);
				// clear fb access token anyway
				mSettings.setStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN, StringUtils.EMPTY);
				showFBTokenExpiredAlert();
			}
		}
	}

	@Override
	public void onContactsLoaded(ContactType type, List<Contact> contacts) {
		Logger.d(getClass().getSimpleName() + " > onContactsLoaded(), type=" + type + ", size= " + contacts.size());
		doProcessAvatarsForContacts(contacts);
	}

	@Override
	public void onRecentContactsLoaded(ContactType type, List<Contact> contacts) {
		Logger.d(getClass().getSimpleName() + " > onRecentContactsLoaded(), type=" + type + ", size= "
				+ contacts.size());
	}

	@Override
	public void onMessagesLoaded(String requestId, String groupId, List<Message> messages) {
		StringBuilder logStr = new StringBuilder();
		logStr.append(getClass().getSimpleName()).append(" > onMessagesLoaded(), size: ").append(messages.size());
		logStr.append(", groupId: ").append(groupId);
		// The first message is logged for any non-empty list and the last only when there are at
		// least two, so a single message is not printed twice.
		if (messages.size() > 0) {
			Message firstMsg = messages.get(0);
			logStr.append(", firstMsg: ").append(firstMsg.toBaseString());
		}
		if (messages.size() > 1) {
			logStr.append(", lastMsg: ").append(messages.get(messages.size() - 1).toBaseString());
		}
		Logger.d(logStr.toString());
		doProcessAvatarsForMessages(messages);
	}

	@Override
	public void onGroupsLoaded(GroupType type, List<Group> groups) {
		Logger.d(getClass().getSimpleName() + " > onGroupLoaded(), type=" + type + ", size= " + groups.size());

	}

	@Override
	public void onGroupUnreadCounterLoaded(String groupId, int count) {
		Logger.d(getClass().getSimpleName() + " > onGroupUnreadCounterLoaded(), groupId=" + groupId + ", count= "
				+ count);
	}

	@Override
	public void onStorageError(Exception ex) {
		Logger.d(getClass().getSimpleName() + " > onStorageError");
		// A storage failure ends this screen: the toast and finish run on the UI thread.
		PTTApp.getInstance().runInUIThread(new Runnable() {

			@Override
			public void run() {
				SafeToast.showToastAnyThread(getString(R.string.unexpected_storage_error));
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
		SafeToast.showToastAnyThread(getString(R.string.toast_recording_error));
	}

	@Override
	public void onUploadError() {
		Logger.d(getClass().getSimpleName() + " > onUploadError");
	}

	@Override
	public void onPlayingFinished(Message msg) {
		Logger.d(getClass().getSimpleName() + " > onPlayingFinished, msgId: " + msg.getId());
	}

	@Override
	public void onPlayingError(Message msg, MediaError mediaError) {
		Logger.d(getClass().getSimpleName() + " > onPlayingError, msgId: " + msg.getId() + ", mediaError: " + mediaError);
	}

	@Override
	public void onPlayingProgress(Message msg) {
		Logger.v(getClass().getSimpleName() + " > onPlayingProgress, msgId:" + msg.getId() + ", progress:"
				+ msg.getPlayingProgress());
	}

	@Override
	public void onRecordDownloaded(long duration) {
		Logger.d(getClass().getSimpleName() + " > onRecordDownloaded");
	}

	@Override
	public void onDialogPositiveClick(BaseDialog dialog) {
		// Positive clicks are routed by dialog class; any other BaseDialog subclass is ignored.
		if (dialog instanceof FBTokenExpiredDialog) {
			switchToSignInActivity();
		} else if (dialog instanceof PushNotAvailableDialog) {
			PushNotAvailableDialog dlg = (PushNotAvailableDialog) dialog;
			// The opt-out is stored only if the user ticked it and settings are already loaded.
			if (dlg.isDoNotShowAgainEnabled() && mSettings != null) {
				mSettings.setBooleanProperty(BooleanSettingKeys.DO_NOT_SHOW_PUSH_NOT_AVAILABLE_ALERT, true);
			}
		} else if (dialog instanceof InviteWallPostConfirmDialog) {
			InviteWallPostConfirmDialog dlg = (InviteWallPostConfirmDialog) dialog;
			makePRWallPost(dlg.getFlurrySource());
		} else if (dialog instanceof SendInvitePMConfirmDialog) {
			SendInvitePMConfirmDialog dlg = (SendInvitePMConfirmDialog) dialog;
			doSendInvitePM(dlg.getContact());
		}
	}

	@Override
	public void onDialogNegativeClick(BaseDialog dialog) {
		return;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//////////////// Invite WallPost //////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////
	protected void makePRWallPost(final String flurrySource) {
		Logger.v("making PR wall post, flurrySrc: " + flurrySource);
		// The wall post runs on a worker with the VK token from settings. On success
		// prWallPostSuccessfullyMade runs on this same worker, and on any exception only a failure
		// toast is shown.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				VKApiHelper vkApi = new VKApiHelper(mSettings.getStringProperty(StringSettingKeys.VK_ACCOUNT_ACCESS_TOKEN), "YOUR_VK_APP_ID");
				try {
					vkApi.createInviteWallPost(getString(R.string.invite_pm_message_text, PTTConstants.getInvitePMLink()), PTTConstants.getInvitePMLink());
					prWallPostSuccessfullyMade(flurrySource);
				} catch (Exception e) {
					Logger.e("Can't post invite to Wall", e);
					SafeToast.showToastAnyThread(getString(R.string.invite_wall_post_post_failed_toast));
				}
			}
		}, "prWallPost").start();
	}

	protected void prWallPostSuccessfullyMade(String flurrySource) {
		SafeToast.showToastAnyThread(getString(R.string.invite_wall_post_successfully_posted_toast));
		FlurryManager.logEvent("invite-wall-post", "source", flurrySource);

		// The suggestion flag is written only when it is still true, so repeat posts cause no
		// extra writes.
		if (mSettings.getBooleanProperty(BooleanSettingKeys.SUGGEST_USER_TO_MAKE_PR_WALL_POST))
			mSettings.setBooleanProperty(BooleanSettingKeys.SUGGEST_USER_TO_MAKE_PR_WALL_POST, false);
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//////////////// Invite Personal Message //////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////
	protected void doSendInvitePM(final Contact contact) {
		// The spinner is shown before the worker starts, and the finally block hides it on the UI
		// thread whether the send worked or not.
		showProgressBar();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				VKApiHelper vkApi = new VKApiHelper(mSettings.getStringProperty(StringSettingKeys.VK_ACCOUNT_ACCESS_TOKEN), "YOUR_VK_APP_ID");
				try {
					// A contact id that is not numeric throws NumberFormatException, which the
					// catch below only logs.
					Long longID = Long.parseLong(contact.getId());
					vkApi.sendInvitePersonalMessage(longID, getString(R.string.invite_pm_message_text, PTTConstants.getInvitePMLink()));
					invitePMSuccessfullySent(contact);
				} catch (Exception e) {
					Logger.e("Can't send invite PM to contact: " + String.valueOf(contact), e);
				} finally {
					PTTApp.getInstance().runInUIThread(new Runnable() {
						
						@Override
						public void run() {
							dismissProgressBar();
						}
					});
				}
			}
		}, "invite-pm").start();
	}

	/**
	 * Called on the invite worker thread after a successful send.
	 */
	protected void invitePMSuccessfullySent(Contact contact) {
		Logger.d("invitePM successfully sent to: " + contact.getNick());

		long lastTime = mSettings.getLongProperty(LongSettingKeys.LAST_TIME_SUGGEST_USER_TO_MAKE_PR_WALL_POST_AFTER_INVITE_PM);
		// 1000*60*60*24 = 86,400,000 ms, one day. Example: if the dialog was last shown 10 hours
		// ago, the difference is 36,000,000 ms, below the limit, so only a toast appears. The time
		// is stored only when the dialog is actually shown, so it appears at most once a day.
		boolean shouldShowPRWallPostConfirmDialog = (System.currentTimeMillis() - lastTime) >= 1000 * 60 * 60 * 24;

		if (shouldShowPRWallPostConfirmDialog) {
			// If the activity is finishing, neither the dialog nor the toast appears and the
			// timestamp is left unchanged.
			if (!isFinishing()) {
				new InviteWallPostConfirmDialog(null, getString(R.string.invite_pm_success_alert_text, contact.getNick()), getString(R.string.invite_pm_success_alert_ok_btn), getString(R.string.invite_pm_success_alert_cancel_btn), "alert-after-invite-pm-sent", true)
						.showNow(this);

				mSettings.setLongProperty(
						LongSettingKeys.LAST_TIME_SUGGEST_USER_TO_MAKE_PR_WALL_POST_AFTER_INVITE_PM,
						System.currentTimeMillis());
			}
		} else {
			SafeToast.showToastAnyThread(getString(R.string.invite_pm_success_toast_text, contact.getNick()));
		}
	}

	private void startGateAnimation() {
		// Runs on the UI thread because it is called from service callbacks. Screens whose layout
		// lacks the panel or image ids are left untouched, and the panel is shown even when the
		// image has no frame animation.
		PTTApp.getInstance().runInUIThread(new Runnable() {

			@Override
			public void run() {
				View gateIndicator = findViewById(R.id.imgGateConnectionAnimationPanel);
				if (gateIndicator != null) {
					if (gateIndicator.getVisibility() != View.VISIBLE) {
						gateIndicator.setVisibility(View.VISIBLE);
					}
					ImageView imageView = (ImageView) findViewById(R.id.imgGateConnectionAnimation);
					Drawable drawable = null;
					if (imageView != null) {
						drawable = imageView.getDrawable();
					}
					if (drawable != null) {
						if (drawable instanceof AnimationDrawable) {
							try {
								AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
								frameAnimation.start();
								Logger.v("gate connection indicator started, activity: "+PTTBaseActivity.this.getClass().getSimpleName());
							} catch (Throwable e) {
								// Any throwable from starting the frame animation is only logged,
								// so the connection callbacks never fail because of the indicator.
								Logger.e("PTTBaseActivity > startGateAnimation > Error start conn2gate anim", e);
							}
						}
					}
				}
			}
		});
	}

	private void stopGateAnimation() {
		// Stops the frame animation first, then sets the panel to GONE so it takes no layout
		// space.
		PTTApp.getInstance().runInUIThread(new Runnable() {

			@Override
			public void run() {
				View gateIndicator = findViewById(R.id.imgGateConnectionAnimationPanel);
				if (gateIndicator != null) {
					ImageView imageView = (ImageView) findViewById(R.id.imgGateConnectionAnimation);
					Drawable drawable = null;
					if (imageView != null) {
						drawable = imageView.getDrawable();
					}
					if (drawable != null) {
						if (drawable instanceof AnimationDrawable) {
							try {
								AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
								frameAnimation.stop();
								Logger.v("gate connection indicator stopped, activity: "+PTTBaseActivity.this.getClass().getSimpleName());
							} catch (Throwable e) {
								Logger.e("PTTBaseActivity > startGateAnimation > Error stop conn2gate anim", e);
							}
						}
					}
					if (gateIndicator.getVisibility() != View.GONE) {
						gateIndicator.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	private StorageServiceParams getStorageServiceParams() {
		return new StorageServiceParams(this);
	}

	private GateServiceParams getGateServiceParams() {
		// Uses the current storage reference and gate flag, so it has to be built after storage is
		// bound.
		return new GateServiceParams(this, mBoundStorageService, mShouldConnectToGate);
	}

	private MediaServiceParams getMediaServiceParams() {
		// Needs mSettings, so it may only be called after onStorageAvailable. A non-blank custom
		// server replaces only the upload address; download always comes from
		// MEDIA_SERVICE_DOWNLOAD. The user id and token keys are chosen by the VK or FB build.
		MediaServiceParams params = new MediaServiceParams(this, mBoundStorageService);
		String customMediaServer = mSettings.getStringProperty(StringSettingKeys.CUSTOM_MEDIA_SERVER);
		if (StringUtils.isNotBlank(customMediaServer)) {
			params.mediaServerUpload = customMediaServer;
		} else {
			params.mediaServerUpload = mSettings.getStringProperty(StringSettingKeys.MEDIA_SERVICE_UPLOAD);
		}
		params.mediaServerDownload = mSettings.getStringProperty(StringSettingKeys.MEDIA_SERVICE_DOWNLOAD);
		params.userId = mSettings.getStringProperty(PTTApp.isVKVersion()?StringSettingKeys.VK_ACCOUNT_ID:StringSettingKeys.FB_ACCOUNT_ID);
		params.authToken = mSettings.getStringProperty(PTTApp.isVKVersion()?StringSettingKeys.VK_ACCOUNT_ACCESS_TOKEN:StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN);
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
				// Skipped once the activity is finishing; the message is set before show so the
				// reused dialog shows the new text.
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
				// Dismissal is posted like the show, so calls from worker threads keep their order
				// on the UI thread.
				if (mSpinner != null) {
					mSpinner.safeCancel();
				}
			}
		});
	}

	protected void startActivityWithGroupParameter(Class activityClass, Group chat) {
		startActivity(createIntentWithGroupParameter(this, activityClass, chat));
	}

	/**
	 * The group is wrapped in a one-element list under the "groups" extra;
	 * putParcelableArrayListExtra requires Group to be Parcelable.
	 */
	public static Intent createIntentWithGroupParameter(Context context, Class activityClass, Group group) {
		Intent intent = new Intent(context, activityClass);
		ArrayList<Group> array = new ArrayList<Group>();
		array.add(group);
		intent.putParcelableArrayListExtra("groups", array);
		return intent;
	}

	public void doSendNativeAppInvite(String flurrySource) {
		FlurryManager.logEvent("invite-native", "source", flurrySource);
		// The event is logged with its source before the system chooser opens the plain-text share
		// intent.
		Intent share = createNativeShareIntent();
		startActivity(Intent.createChooser(share, getString(R.string.native_share_app_chooser_title)));
	}

	public Intent createNativeShareIntent() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, getString(R.string.native_share_invite_message,
				PTTConstants.getInviteDirectLink()));
		share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.native_share_invite_subject));
		return share;
	}

	public void notifyPushTokenChange() {
		// The push token is sent only while the gate is bound and connected; otherwise this call
		// does nothing.
		if (mBoundGateService != null && mBoundGateService.isConnected()) {
			mBoundGateService.sendPushToken(GCMHelper.getGCMServiceToken());
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// The title goes to the Sherlock action bar and not to the window title.
		getSupportActionBar().setTitle(title);
	}

	protected void doShowGroupInfo(Group group) {
		// Opens the group's profile page in the full-screen web view, passing the URL and the
		// group's display topic as extras.
		String userProfileURL = PTTConstants.getNativeGroupProfileURL(group.getId());
		Intent intent = new Intent(PTTBaseActivity.this, FullScreenWebViewActivity.class);
		intent.putExtra("url-to-load", userProfileURL);
		intent.putExtra("activity-title", group.getDisplayTopic());
		startActivity(intent);
	}

	protected void doRequestContactAvatar(String contactId){
		// The file check is done outside the lock. Under the lock the id is either requested now,
		// when the gate is authorized, or queued for sendPendingAvatarRequests, which runs after
		// gateConnectionSucceeded.
		if(!ImagesStore.getAvatarFile(contactId).exists()){
			synchronized(AVATAR_REQUESTS_LOCK){
				if(mBoundGateService!=null && mBoundGateService.isAuthorized()){
					mBoundGateService.requestContactAvatar(contactId);	
				}else{
					mContactsToRequestAvatar.add(contactId);
				}
			}
		}
	}

	protected void doProcessAvatarsForContacts(List<Contact> contacts){
		// The list is copied so the caller can reuse or change it while the worker walks it;
		// SYSTEM contacts never get requests.
		final List<Contact> contactCopy = new ArrayList<Contact>(contacts);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Logger.v("Processing avatar requests for contacts");
				for(Contact contact : contactCopy) {
					if (contact.getType() != ContactType.SYSTEM) {
						doRequestContactAvatar(contact.getId());						
					}
				}

				Logger.v("Avatars processed, contacts count: "+contactCopy.size());
			}
		}, "avatarRequester4Contacts").start();
		
	}
	
    protected void doProcessAvatarsForMessages(List<Message> messages){
    	final List<Message> messagesCopy = new ArrayList<Message>(messages);
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Removes duplicate authors within one batch. Example: messages by A, B, A give
				// two calls, for A and B; SYSTEM authors are skipped.
				List<String> requestedContacts = new ArrayList<String>();
				Logger.v("Processing avatar requests for messages");
				for(Message msg : messagesCopy){
					String id = msg.getAuthor().getId();
					if(msg.getAuthor().getType()!=ContactType.SYSTEM && !requestedContacts.contains(id) ){
						doRequestContactAvatar(id);
						requestedContacts.add(id);
					}
				}
				Logger.v("Avatars processed, requests sent: "+requestedContacts.size());
			}
		}, "avatarRequester4messages").start();
	}
    
    private void sendPendingAvatarRequests(){
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				Logger.v("Start sending pending avatar requests...");
				int size = 0;
				// The whole drain holds the lock, so ids queued meanwhile wait for it, and
				// clearing afterwards means each queued id is handled once per flush. Ids whose
				// avatar file now exists are skipped.
				synchronized (AVATAR_REQUESTS_LOCK) {
					size = mContactsToRequestAvatar.size();
					for(final String contactId : mContactsToRequestAvatar){
						if(!ImagesStore.getAvatarFile(contactId).exists()){
							mBoundGateService.requestContactAvatar(contactId);
						}
					}
					
					mContactsToRequestAvatar.clear();
				}
				Logger.v("all pending avatar requests have sent, size: "+size);
			}
		}, "sendPendingAvatars").start();
    }
}
