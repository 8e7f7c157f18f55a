/*
 * Application object that acts as the process-wide hub. On creation it sets up logging, crash
 * reporting, analytics and screen constants, then binds the storage service only long enough to
 * read settings and finish one-time setup, and then unbinds. It tracks network connectivity
 * through a broadcast receiver and passes each change to weakly held listeners. It also keeps a
 * weak handle to the foreground activity, posts work to the main thread, offers helpers that bind
 * the other services from any context, and builds uptime, DPI and screen-size strings for
 * diagnostics.
 */
package ag.shape.groupvox.core;

import ag.shape.groupvox.R;
import ag.shape.groupvox.gate_service.GateService;
import ag.shape.groupvox.gate_service.GateServiceConnectionProxy;
import ag.shape.groupvox.media_service.MediaService;
import ag.shape.groupvox.media_service.MediaServiceConnectionProxy;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.push_service.GCMHelper;
import ag.shape.groupvox.service_base.PTTServiceConnectionProxyBase;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.storage_service.IStorageServiceConnection;
import ag.shape.groupvox.storage_service.IStorageServiceEvents;
import ag.shape.groupvox.storage_service.StorageService;
import ag.shape.groupvox.storage_service.StorageServiceBinder;
import ag.shape.groupvox.storage_service.StorageServiceConnectionProxy;
import ag.shape.groupvox.storage_service.StorageServiceParams;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.Utils;
import ag.shape.groupvox.visual.base.PTTBaseActivity;
import ag.shape.groupvox.visual.components.SafeToast;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.crittercism.app.Crittercism;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Implements the three callback interfaces itself, so the storage proxy and the connectivity
 * receiver created in the field initializers can take this object as their target.
 */
public class PTTApp extends Application implements IStorageServiceConnection,
		IConnectivityEvents, IStorageServiceEvents {

	/**
	 * Steps performed when the application starts immediately after being created
	 * 1) Crittercism.init(...);
	 * 2) initFlurry(true);
	 * 3) initConstants();
	 * 4) disableConnectionReuseIfNecessary();
	 * 5) bindStorageService(this, mStorageServiceConnectionProxy);
	 *    Once the storage service is connected, IStorageService#openServiceSessionAsync(params) is called to initialize storage.
	 * 6) startConnectivityReceiver();
	 */
	
	private static volatile PTTApp mInstance = null;

	/**
	 * Non-null only between onStorageServiceConnected and onStorageServiceDisconnected.
	 * onStorageAvailable dereferences it, so that event must arrive while the binding is up.
	 */
	private IStorageService         mBoundStorageService = null;

	/**
	 * Bound to the main looper, so a Runnable posted from any thread runs on the UI thread.
	 */
	private final Handler           mUIHandler           = new Handler(Looper.getMainLooper());

	/**
	 * Held weakly so that the application, which lives as long as the process, does not keep a
	 * stopped activity from being collected.
	 */
	private WeakReference<PTTBaseActivity> mActiveActivity      = null;

	/**
	 * The receiver reports changes back to this object through onConnectivityChanged.
	 */
	private final ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver(this);

	/**
	 * Entries whose listener has been collected stay in the list. onConnectivityChanged skips
	 * them.
	 */
	protected List<WeakReference<IConnectivityEvents>> mConnectivityListeners = new ArrayList<WeakReference<IConnectivityEvents>>();

	/**
	 * False until the receiver first reports through onConnectivityChanged.
	 */
	private boolean mConnectivityAvailable = false;

	private final StorageServiceConnectionProxy mStorageServiceConnectionProxy = new StorageServiceConnectionProxy(this);

	private final ImagesStore mImagesStore = new ImagesStore();

	/**
	 * Captured when the instance is constructed and used as the zero point for getUpTimeStr.
	 */
	private final long mStartTime = System.currentTimeMillis();

	public PTTApp() {

		// Android constructs the Application before calling onCreate, so getInstance returns this
		// object as soon as it exists.
		mInstance = this;
	}

	public static PTTApp getInstance() {

		// Double-checked locking on the volatile field. A PTTApp is constructed here only when
		// none exists yet, and its constructor stores itself.
		if (mInstance == null) {
			synchronized (PTTApp.class) {
				if (mInstance == null) {
					new PTTApp();
				}
			}
		}

		return mInstance;
	}

	@Override
	// This is called when the application has just started
	public void onCreate() {
		super.onCreate();

		Logger.initLogger(this, true);
		Logger.i("++++++++++++++++++++++++++++++++++++++++ GroupVox App has stared ++++++++++++++++++++++++++++++++++");

		// Crash reporting is initialised only when the key is non-empty.
		if (StringUtils.isNotEmpty(PTTConstants.CRITTERCISM_KEY)) {
			Crittercism.init(getApplicationContext(),
					PTTConstants.CRITTERCISM_KEY);
		}

		// The TopExceptionHandler constructor captures the current default handler before this
		// call replaces it, so crashes are still passed on to that handler after being logged.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());
		FlurryManager.initFlurry(true);
		// Fills the screen fields in PTTConstants. Code that reads AVATAR_W_H or the screen sizes
		// needs this to have run first.
		initConstants();

		disableConnectionReuseIfNecessary();

		// Binding is asynchronous. Setup continues in onStorageServiceConnected and then in
		// onStorageAvailable or onStorageError.
		bindStorageService(this, mStorageServiceConnectionProxy);

		startConnectivityReceiver();
	}

	@Override
	public void onStorageServiceConnected(StorageServiceBinder service) {
		Logger.plc(this, ".onStorageServiceConnected()");

		mBoundStorageService = service.getService();
		// Opens a session with this object as the event sink. The outcome arrives as
		// onStorageAvailable or onStorageError.
		mBoundStorageService.openServiceSessionAsync(new StorageServiceParams(
				this));
	}

	@Override
	public void onStorageServiceDisconnected() {

		Logger.plc(this, ".onStorageServiceDisconnected()");

		mBoundStorageService = null;
	}
	
	@Override
	public void onStorageAvailable() {        
		Logger.plc(this, ".onStorageAvailable()");
	        
	    // Settings come from the still-open session, so setup has to finish before the session is
	    // closed below.
	    initAfterStorageAvailable(mBoundStorageService.getSettings());
	
	    mBoundStorageService.closeServiceSession(this);
	    // After one-time setup the application no longer needs storage, so it releases the
	    // binding. unbindPTTService ignores the call if the proxy reports that it is not
	    // connected.
	    unbindPTTService(this, mStorageServiceConnectionProxy);
	}

	@Override
	public void onStorageError(Exception ex) {
		
		// Posted through the main-thread handler, so the error toast is shown from the UI thread
		// whatever thread reported the error.
		runInUIThread(
				new Runnable() {
					
					@Override
					public void run() {
						SafeToast.showToastAnyThread(getString(R.string.app_storage_fatal_error));
					}
				});
	}
	
	@Override
	public void onMessagesLoaded(List<Message> messages) {
		// there's no need to react
	}
	
	@Override
	public void onContactsLoaded(ContactType contactType, List<Contact> contacts){
		// there's no need to react
	}
	
	@Override
	public void onGroupsLoaded(GroupType groupType, List<Group> groups){
		// there's no need to react
	}
	
	@Override
	public void onStubDataGenerated(int groupsCount, int messagesPerGroupCount) {
		// there's no need to react
	}

	/**
	 * Applies the verbose-log flag, normalises the stored IMEI through Utils.composeIMEI and
	 * writes it back, passes age and gender to analytics, and registers for push messages.
	 */
	private void initAfterStorageAvailable(ISettings settings) {
		
		Logger.enableVerboseLog(settings.getBooleanProperty(BooleanSettingKeys.VERBOSE_LOG));

		String imei = settings.getStringProperty(StringSettingKeys.IMEI);
		imei = Utils.composeIMEI(imei);
		settings.setStringProperty(StringSettingKeys.IMEI, imei);
		
		final long birthDateLong = settings
				.getLongProperty(LongSettingKeys.FB_ACCOUNT_BIRTHDATE);
		// A zero value means no birth date is stored, and then no age is sent.
		if (birthDateLong != 0) {
			final Date birthDate = new Date(birthDateLong);
			FlurryManager.setAge(Utils.getAgeFromBirthdate(birthDate));
		}
				
		String gender = settings.getStringProperty(StringSettingKeys.FB_ACCOUNT_GENDER);
		FlurryManager.setGender(gender);
		        
		// Every Throwable is caught, so a failed push registration does not propagate into
		// onStorageAvailable, and the session close and unbind there still run.
		try {
			GCMHelper.checkIsGCMServiceAvailable(this);
			GCMHelper.registerInGCMService(this, settings);
		} catch (Throwable ex) {
		        Logger.e("Can't register in GCM service", ex);
		}
	}
	
	private void initConstants() {

		PTTConstants.APP_NAME = getString(R.string.app_name);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		PTTConstants.DENSITY = displayMetrics.densityDpi;
		PTTConstants.RESDENSITY = displayMetrics.density;
		PTTConstants.SCREEN_WIDTH = displayMetrics.widthPixels;
		PTTConstants.SCREEN_HEIGHT = displayMetrics.heightPixels;

		// Converts the dip size to pixels. For example, density 1.5 gives 63 * 1.5 = 94.5, which
		// the int cast truncates to 94 px.
		PTTConstants.AVATAR_W_H = (int) (PTTConstants.AVATAR_SIZE_IN_DIP * PTTConstants.RESDENSITY);
	}

	private void disableConnectionReuseIfNecessary() {
		// Disable HTTP connection reuse before Honeycomb
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// This is a process-wide system property, so it turns off keep-alive for every HTTP
			// connection in the process on those older API levels.
			System.setProperty("http.keepAlive", "false");
		}
	}

	@TargetApi(8)
	public File getExternalFilesDirAPI8(String type) {
		return super.getExternalFilesDir(type);
	}

	public void runInUIThread(Runnable r) {
		
		mUIHandler.post(r);
	}

	public void runInUIThread(Runnable r, long delay) {

		// The delay is in milliseconds, as Handler.postDelayed expects.
		mUIHandler.postDelayed(r, delay);
	}

	public synchronized void notifyActivityStarted(PTTBaseActivity activity) {
		// keep only a weak reference to the active activity

		if (mActiveActivity != null) {
			// Clears only the old reference object, not the activity it pointed to.
			mActiveActivity.clear();
		}

		// Passing null forgets any recorded activity.
		if (activity != null) {
			mActiveActivity = new WeakReference<PTTBaseActivity>(activity);
		} else {
			mActiveActivity = null;
		}
	}

	public synchronized void notifyActivityStopped(PTTBaseActivity activity) {

		if (mActiveActivity != null) {
			PTTBaseActivity lastActivity = mActiveActivity.get();

			// Clears the record only when the stopping activity is the recorded one, so a late
			// stop from the previous activity does not wipe the record of the one that has just
			// started.
			if (lastActivity != null && lastActivity.equals(activity)) {
				mActiveActivity.clear();
				mActiveActivity = null;
			}
		}
	}

	// May return null
	public synchronized PTTBaseActivity getActiveActivity() {

		// Returns null when no activity is recorded or when the recorded one has been collected.
		return (mActiveActivity != null ? mActiveActivity.get() : null);
	}

	public void unbindPTTService(
			final Context context, 
			final PTTServiceConnectionProxyBase serviceConnectionProxy
	) {
		// Unbinding a connection that is not bound throws IllegalArgumentException, so the proxy's
		// state is checked first. The exception is still caught below.
		if (!serviceConnectionProxy.isConnected()) {
			Logger.v("ServiceConnection is not connected, ignoring unbindService: "
					+ serviceConnectionProxy);
			return;
		}

		try {
			Logger.plc(context, ".unbindPTTService(), connection proxy: " + serviceConnectionProxy);

			context.unbindService(serviceConnectionProxy);
		} catch (IllegalArgumentException iae) {
			// An IllegalArgumentException is logged as a warning and any other failure as an
			// error. Neither is thrown to the caller.
			Logger.w("" + iae);
		} catch (Exception e) {
			Logger.e("Error unbinding from connection: " + serviceConnectionProxy, e);
		}
	}
	
	public void bindStorageService(
			final Context context,
			final StorageServiceConnectionProxy connectionProxy
	) {
		// A finishing activity skips the bind. A non-activity context, such as this application,
		// always binds.
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			
			if (activity.isFinishing()) {
				Logger.i("Do not start binding process to StorageService because binding activity is finishing: "
						+ activity.getClass().getName());
				return;
			}
		}
		
		Logger.plc(context, ".bindStorageService(), connection proxy: " + connectionProxy);
		
		// BIND_AUTO_CREATE creates the service if it is not running. The connection result arrives
		// on the proxy.
		context.bindService(
				new Intent(context, StorageService.class),
				connectionProxy,
				Context.BIND_AUTO_CREATE);
	}
	
	public void bindGateService(
			final Context context, 
			final GateServiceConnectionProxy connectionProxy
	) {
		// Same guard and flow as bindStorageService, but targeting GateService.
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			
			if (activity.isFinishing()) {
				Logger.i("Do not start binding process to GateService because binding activity is finishing: "
						+ activity.getClass().getName());
				return;
			}
		}
		
		Logger.plc(context, ".bindGateService(), connection proxy: " + connectionProxy);
		
		context.bindService(
	        	new Intent(context, GateService.class),
	        	connectionProxy,
	        	Context.BIND_AUTO_CREATE);
	}

	public void bindMediaService(
			final Context context, 
			final MediaServiceConnectionProxy connectionProxy
	) {
		// Same guard and flow as bindStorageService, but targeting MediaService.
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			
			if (activity.isFinishing()) {
				Logger.i("Do not start binding process to MediaService because binding activity is finishing: "
						+ activity.getClass().getName());
				return;
			}
		}
		
		Logger.plc(context, ".bindMediaService(), connection proxy: " + connectionProxy);
		
		context.bindService(
	        	new Intent(context, MediaService.class),
	        	connectionProxy,
	        	Context.BIND_AUTO_CREATE);
	}
	
	// Network connectivity
	private void startConnectivityReceiver() {
		try {
			Logger.v("*** registering ConnectivityReceiver");

			// A registration failure is only logged, and the status request below still runs.
			registerReceiver(mConnectivityReceiver,
					new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		} catch (Throwable th) {
			Logger.e("Can't register mConnectivityReceiver", th);
		}

		// Delegates to the receiver straight after registering, rather than leaving
		// mConnectivityAvailable at its initial false until a broadcast arrives.
		requestConnectivityStatus();
	}

	public void stopConnectivityReceiver() {

		try {
			Logger.v("*** unregistering ConnectivityReceiver");

			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is treated here as a no-op.
			unregisterReceiver(mConnectivityReceiver);
		} catch (IllegalArgumentException e) {
			Logger.d("ConnectivityReceiver actually is not registered, ignoring");
		}
	}

	public boolean isConnectivityAvailable() {

		return mConnectivityAvailable;
	}

	public synchronized void addConnectivityListener(
			IConnectivityEvents listener) {
		// There is no duplicate check. Adding the same listener twice gives two entries and two
		// notifications per change, and one remove call drops only one entry.
		mConnectivityListeners.add(new WeakReference<IConnectivityEvents>(
				listener));
	}

	public synchronized void removeConnectivityListener(
			IConnectivityEvents listener) {
		Iterator<WeakReference<IConnectivityEvents>> iterator = mConnectivityListeners
				.iterator();

		while (iterator.hasNext()) {
			WeakReference<IConnectivityEvents> ref = iterator.next();
			IConnectivityEvents cb = ref.get();

			// Compares with equals on the given listener, so a collected entry, where cb is null,
			// never matches. The loop stops after the first match, which also avoids iterating on
			// after the list was changed directly.
			if (listener.equals(cb)) {
				mConnectivityListeners.remove(ref);
				break;
			}
		}
	}

	public void requestConnectivityStatus() {

		mConnectivityReceiver.requestConnectivityStatus();
	}

	@Override
	public synchronized void onConnectivityChanged(boolean available) {
		mConnectivityAvailable = available;

		for (Iterator<WeakReference<IConnectivityEvents>> iterator = mConnectivityListeners
				.iterator(); iterator.hasNext();) {
			WeakReference<IConnectivityEvents> ref = iterator.next();
			IConnectivityEvents callback = ref.get();

			if (callback != null) {
				callback.onConnectivityChanged(available);
			}
		}
	}

	public ImagesStore getImagesStore() {
		return mImagesStore;
	}

	public String getUpTimeStr() {

		final long startTime = mStartTime;
		long curTime = System.currentTimeMillis();
		long deltaSec;

		// Whole seconds elapsed. The branches below pick seconds, whole minutes, hours or days.
		deltaSec = (curTime - startTime) / 1000;

		String str;

		if (deltaSec < 60) {
			str = deltaSec + " s";
		} else if (deltaSec < 3600) {
			str = (deltaSec / 60) + " m";
		} else if (deltaSec < 86400) {
			// Integer division leaves tenths of an hour before rounding. For example, 5400 s gives
			// 54000 / 3600 = 15, shown as "1.5 h", and 5700 s also gives 15, so also "1.5 h".
			double val = (deltaSec * 10) / 3600;
			val = Math.round(val) / 10.0;
			str = val + " h";
		} else {
			// Same scheme in days. For example, 129600 s gives 1296000 / 86400 = 15, shown as "1.5
			// days".
			double val = (deltaSec * 10) / 86400;
			val = Math.round(val) / 10.0;
			str = val + " days";
		}

		return str;
	}

	public String getDPIAsString() {

		// Needs an exact match on the stored densityDpi. Any other value, such as 213, gives
		// "unknown dpi: 213.0" because DENSITY is a float.
		return PTTConstants.DENSITY == 120F ? "ldpi" : PTTConstants.DENSITY == 160F ? "mdpi"
				: PTTConstants.DENSITY == 240F ? "hdpi"
						: PTTConstants.DENSITY == 320F ? "xhdpi"
								: PTTConstants.DENSITY == 480F ? "XX-hdpi"
										: "unknown dpi: " + PTTConstants.DENSITY;
	}

	public String getScreenSizeAsString() {

		// Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bits of screenLayout.
		final int androidScreenSize = getInstance().getResources()
				.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		String str;

		switch (androidScreenSize) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL: {
			str = "small_screen";
			break;
		}
		case Configuration.SCREENLAYOUT_SIZE_NORMAL: {
			str = "normal_screen";
			break;
		}
		case Configuration.SCREENLAYOUT_SIZE_LARGE: {
			str = "large_screen";
			break;
		}
		case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
			str = "xlarge_screen";
			break;
		}
		default: {
			str = "unknown";
			break;
		}
		}

		return str;
	}
}
