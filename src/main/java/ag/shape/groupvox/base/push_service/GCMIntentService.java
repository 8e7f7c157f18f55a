/*
 * Receives GCM callbacks and turns incoming pushes into notifications, using the app's storage
 * service for settings, unread counts and contact names. Every callback that touches storage or
 * the pending queue goes through one single-threaded executor, so those steps run one at a time in
 * submission order. Pushes that arrive before a storage session is open are queued and replayed
 * once the storage-connected task opens one. Shutdown stops the executor, waits briefly, closes
 * the session and unbinds, and it is deferred while work is pending.
 */
package ag.shape.groupvox.base.push_service;

import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.exceptions.ExceptionsHandlingRunnable;
import ag.shape.groupvox.base.core.priority_settings.BooleanPrioritySettingKeys;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.storage_service.IStorageService;
import ag.shape.groupvox.base.storage_service.IStorageServiceConnection;
import ag.shape.groupvox.base.storage_service.StorageServiceBinder;
import ag.shape.groupvox.base.storage_service.StorageServiceConnectionProxy;
import ag.shape.groupvox.base.storage_service.StorageServiceParams;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.NamedThreadFactory;
import ag.shape.groupvox.base.utils.NotificationCenter;
import ag.shape.groupvox.base.utils.Utils;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class GCMIntentService
extends GCMBaseIntentService
implements IStorageServiceConnection {
	private static final String ROLE_ACCOUNT_EMAIL = "role-account@mail.example";
	private final StorageServiceConnectionProxy mStorageServiceConnectionProxy = new StorageServiceConnectionProxy(this);
	/**
	 * Pushes waiting for an open storage session; both filling and draining happen inside executor
	 * tasks.
	 */
	private final List<Intent> mPushQueue = new LinkedList<Intent>();
	/**
	 * Futures of all submitted tasks, which onDestroy checks to decide whether shutdown can happen
	 * at once; cleared on shutdown.
	 */
	private final List<Future> mFutureList = new ArrayList<Future>();
	private ExecutorService mPushExecutor;
	private IStorageService mStorage;
	/**
	 * Set at the end of onDestroy and read by the storage-connected task, which then shuts down
	 * after draining the queue.
	 */
	private boolean isServiceDestroyed;


	public GCMIntentService() {
		super(ROLE_ACCOUNT_EMAIL);

		Logger.alc(this);
	}

	@Override
	public void onCreate() {
		Logger.alc(this, ".onCreate();");
		super.onCreate();
		// Creates the executor if needed and starts binding to storage; the connection callback
		// later opens the session.
		createNewPushExecutor();
		isServiceDestroyed = false;
	}

	@Override
	public void onDestroy() {
		Logger.alc(this, ".onDestroy();");

		// With work pending, the executor is left running; the storage-connected task shuts it
		// down after draining the queue, or, if storage is already connected, the task below does.
		if (mPushQueue.isEmpty() && isAllFuturesDone()) {
			shutdownPushExecutor();
		} else {
			submitPushTask(new Runnable() {
				@Override
				public void run() {
					if (mStorage != null) {
						// Shutdown runs on a new thread because it waits for this executor to
						// terminate while this task is still running on it; waiting here would
						// stall until the 4-second timeout.
						new Thread(new Runnable() {
							@Override
							public void run() {
								shutdownPushExecutor();
							}
						}, "pushExecutorShutdowner").start();
					}
				}
			});
		}

		// Lets a storage connection that arrives after destruction still trigger shutdown.
		isServiceDestroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onRegistered(Context context, String registration) {
		Logger.alc(this, "Registered with GCM service, key: " + registration);
		PTTApp.getInstance().notifyPushTokenChange();
		// A successful registration clears the flag that onUnregistered checks before
		// re-registering.
		PTTApp.getInstance()
				.getPrioritySetting()
				.setBooleanPrioritySetting(
						BooleanPrioritySettingKeys.REQUEST_PUSH_TOKEN_AFTER_PUSH_TOKEN_UNREGISTERED,
						false);
	}

	@Override
	protected void onUnregistered(Context context, String registration) {
		Logger.alc(this, "Unregistered with GCM service! prev token: " + registration);
		PTTApp.getInstance().notifyPushTokenChange();
		if (PTTApp.getInstance()
				.getPrioritySetting()
				.getBooleanPrioritySetting(
						BooleanPrioritySettingKeys.REQUEST_PUSH_TOKEN_AFTER_PUSH_TOKEN_UNREGISTERED)) {
			GCMHelper.registerInGCMService();
		}
	}

	@Override
	protected void onError(Context context, String reason) {
		Logger.alc(this, "GCM Service error: " + reason);
	}

	@Override
	protected void onMessage(Context context, final Intent intent) {
		Logger.alc(this, ".onMessage()");
		submitPushTask(new Runnable() {
			@Override
			public void run() {
				// Runs on the executor, so this check and the queueing are ordered with the
				// connect task that replays the queue.
				if (mStorage == null || !mStorage.isServiceSessionOpened()) {
					savePushMsgToQueue(intent);
				} else {
					processPushMsg(intent);
				}
			}
		});
	}

	@Override
	public void onStorageServiceConnected(final StorageServiceBinder binder) {
		Logger.plc(this, ".onStorageServiceConnected();");
		submitPushTask(new Runnable() {
			@Override
			public void run() {
				// Assigned on the executor thread, so tasks queued after this one see the new
				// value.
				mStorage = binder.getService();
				if (mStorage == null) {
					Logger.w("mStorage is NULL right in onStorageServiceConnected()! very strange");
				} else {
					// The session is opened synchronously before replaying, so processPushMsg can
					// read settings and counters.
					mStorage.openServiceSessionSync(new StorageServiceParams(null));
					processQueuedPushMessages();

					if (isServiceDestroyed) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								shutdownPushExecutor();
							}
						}, "pushExecutorShutdowner").start();
					}
				}
			}
		});
	}

	@Override
	public void onStorageServiceDisconnected() {
		Logger.plc(this, ".onStorageServiceDisconnected();");
		submitPushTask(new Runnable() {
			@Override
			public void run() {
				mStorage = null;
			}
		});
	}

	/**
	 * Returns true when every submitted task has finished, including when none were submitted.
	 */
	private synchronized boolean isAllFuturesDone() {
		for (Future future : mFutureList) {
			if (!future.isDone()) return false;
		}
		return true;
	}

	private synchronized void submitPushTask(Runnable task) {
		if (mPushExecutor == null) {
			mPushExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("pushService"));
		}
		// Each future is kept so that isAllFuturesDone can tell whether work is still pending.
		mFutureList.add(mPushExecutor.submit(new ExceptionsHandlingRunnable(task)));
	}

	private synchronized void createNewPushExecutor() {
		if (mPushExecutor == null) {
			mPushExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("pushService"));
		}

		if (mStorage == null) {
			PTTApp.getInstance().bindStorageService(this, mStorageServiceConnectionProxy);
		}
	}

	private synchronized void shutdownPushExecutor() {
		final String dbgPrefix = "Starting shutdown procedure for Push module, hash: @" +
								 Integer.toHexString(hashCode()) + "; thread: " + Thread.currentThread().getName();
		Logger.d(dbgPrefix);

		if (mPushExecutor == null) {
			return;
		}
		mPushExecutor.shutdown();

		try {
			Logger.d("Awaiting termination of all scheduled " + getClass().getSimpleName() + " tasks...");

			// Waits at most 4 seconds; if tasks are still running then, a warning is logged and
			// the method continues.
			boolean isTimedOut = !mPushExecutor.awaitTermination(4L, TimeUnit.SECONDS);

			if (isTimedOut) {
				Logger.w(getClass().getSimpleName() + " was timed out while awaiting termination of all scheduled tasks! Some Push data may be lost");
			} else {
				Logger.d(getClass().getSimpleName() + " has successfully finished all scheduled tasks");
			}
		} catch (InterruptedException e) {
			Logger.e("Awaiting termination of " + getClass().getSimpleName() + " is interrupted. Some Push data may be lost", e);
		}

		mPushExecutor = null;
		mFutureList.clear();

		// The session is closed only after waiting for the executor's tasks.
		if (mStorage != null) {
			mStorage.closeServiceSession(null);
			mStorage = null;
		}

		PTTApp.getInstance().unbindPTTService(this, mStorageServiceConnectionProxy);
	}

	private void processPushMsg(Intent intent) {
		Logger.d("Processing push message: " + Utils.dumpAllIntentExtras(intent));
		PTTGCMCommand gcmCommand;
		try {
			gcmCommand = new PTTGCMCommand(intent);
		} catch (IllegalArgumentException iae) {
			Logger.e("Can't parse push message: " + Utils.dumpAllIntentExtras(intent), iae);
			return;
		}

		if (gcmCommand.isSystemMessage()) {
			NotificationCenter.getInstance().createInfoNotification(
					gcmCommand.getSystemMessageText(),
					mStorage.getSettings());
		} else {
			int unreadLocal = mStorage.getTotalUnreadCounter();
			Message msg = gcmCommand.getMessage();
			// Duplicate pushes for a message that is already stored are dropped without a
			// notification.
			if (mStorage.isMessageExist(msg.getId())) {
				Logger.d("message " + msg.getId() + " already exist, skip");
				return;
			}
			Group group = mStorage.getGroup(msg.getGroupId());
			// A nick equal to the author id, as when extractChatTopic falls back to contactId, is
			// replaced by the stored contact's nick if that contact exists.
			if (StringUtils.equals(msg.getAuthor().getNick(), msg.getAuthor().getId())) {
				Contact c = mStorage.getContact(msg.getAuthor().getId());
				if (c != null) {
					msg.getAuthor().setNick(c.getNick());
				}
			}
			// Example: 3 unread locally plus a badge of 2 gives a counter of 5 on the
			// notification.
			int unreadCounter = unreadLocal + gcmCommand.getUnreadBadge();
			NotificationCenter.getInstance().createNewMessageNotification(
					unreadCounter,
					msg, group,
					mStorage.getSettings());
		}
	}

	private void savePushMsgToQueue(Intent intent) {
		Logger.d("Adding push message to queue: " + intent);
		mPushQueue.add(intent);
	}

	private void processQueuedPushMessages() {
		// Replays the messages in arrival order now that the session is open, then empties the
		// queue.
		for (Intent intent : mPushQueue) {
			processPushMsg(intent);
		}
		mPushQueue.clear();
	}
}
