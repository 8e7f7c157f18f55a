/*
 * Receives GCM callbacks for registration, unregistration, errors and messages, and turns each one
 * into a task on a single-threaded push executor, so they are handled one at a time in the order
 * they arrived. A task that finds storage not connected, or its session not open, puts its work in
 * mPushQueue. Messages are queued as their own intents and token changes as intents built here.
 * The storage connect task opens a session and replays that queue. Shutdown runs on a separate
 * thread: right away if onDestroy's task sees storage, otherwise after the connect task has
 * drained the queue; it closes the session and unbinds.
 */
package ag.shape.groupvox;

import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.push_service.GCMHelper;
import ag.shape.groupvox.push_service.PTTGCMCommand;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.storage_service.IStorageServiceConnection;
import ag.shape.groupvox.storage_service.StorageServiceBinder;
import ag.shape.groupvox.storage_service.StorageServiceConnectionProxy;
import ag.shape.groupvox.storage_service.StorageServiceParams;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.NamedThreadFactory;
import ag.shape.groupvox.utils.NotificationCenter;
import ag.shape.groupvox.utils.Utils;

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

/**
 * GCMIntentService is used by the GCM library to handle GCM-related receipts
 * and messages.
 */

public class GCMIntentService extends GCMBaseIntentService implements IStorageServiceConnection {

    /**
     * Passed to the GCM base class constructor as the sender identifier.
     */
    private static final String ROLE_ACCOUNT_EMAIL = "role-account@mail.example";

    /**
     * Action that marks a queued intent as a token update rather than a push message;
     * processQueuedPushMessages picks the handler by it.
     */
    private static final String STORE_PUSH_TOKEN_INTENT_ACTION = "STORE_PUSH_TOKEN_INTENT_ACTION";
    /**
     * Extra key that holds the new token; a null value here means the stored token is to be
     * cleared.
     */
    private static final String STORE_PUSH_TOKEN_EXTRA_NAME = "STORE_PUSH_TOKEN_EXTRA_NAME";

    /**
     * Null until the connect task sets it, and null again after a disconnect task or shutdown;
     * each push task checks it to decide between handling its work now and queuing it.
     */
    private IStorageService mStorage;                               //connection to the storage service

    /**
     * Holds work that arrived before a session was open, in arrival order; it is changed only
     * inside tasks on the push executor thread.
     */
    private final List<Intent> mPushQueue = new LinkedList<Intent>();

    /**
     * Single-threaded, so submitted tasks run one after another in submission order;
     * shutdownPushExecutor sets it to null.
     */
    private ExecutorService mPushExecutor;
    /**
     * Future of each submitted task, read by isAllFuturesDone and cleared on shutdown.
     */
    private final List<Future> mFutureList = new ArrayList<Future>();

    /**
     * The same proxy is passed to bind and unbind, and it routes the connection callbacks to this
     * service.
     */
    private final StorageServiceConnectionProxy mStorageServiceConnectionProxy = new StorageServiceConnectionProxy(this);

    /**
     * Set when onDestroy's task runs while storage is still null, so the connect task knows to
     * start shutdown after it replays the queue.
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

        // The executor has to exist before binding starts, because the connection callbacks submit
        // their work to it.
        createNewPushExecutor();

        isServiceDestroyed = false;
    }

    @Override
    public void onDestroy() {
        Logger.alc(this, ".onDestroy();");

        // Shutting down now would drop queued items. The decision runs on the push executor after
        // all earlier tasks. When storage is not connected yet, shutdown waits until it connects
        // and the queue is processed.
        submitPushTask(new Runnable() {

            @Override
            public void run() {
                if (mStorage != null) {
                    startPushExecutorShutdown();
                } else {
                    isServiceDestroyed = true;
                }
            }
        });

        super.onDestroy();
    }

    /**
     * Called from the GCM server when a registration attempt succeeded.
     *
     * @param context application's context.
     * @param registrationKey the registration id.
     */
    @Override
    protected void onRegistered(Context context, final String registrationKey) {
        Logger.alc(this, "Registered with GCM service, key: " + registrationKey);

        doProcessPushToken(registrationKey);
    }

    /**
     * Called when the device has been unregistered.
     *
     * @param context application's context.
     */
    @Override
    protected void onUnregistered(Context context, final String prevRegId) {
        Logger.alc(this, "Unregistered with GCM service! prevRegId: " + prevRegId);

        // An unregistration is passed on as a null token, which the task turns into clearing the
        // saved token.
        doProcessPushToken(null);
    }

    /**
     * Called when a cloud message has been received.
     *
     * @param context application's context.
     * @param intent intent containing the message payload as
     * extras.
     */
    @Override
    protected void onMessage(Context context, final Intent intent) {
        Logger.alc(this, ".onMessage()");

        // Messages go through the executor so they are ordered after the connect task; a message
        // that arrives before the session is open is kept whole in the queue.
        submitPushTask(new Runnable() {

            @Override
            public void run() {
                if (mStorage == null || !mStorage.isServiceSessionOpened()) {
                    savePushMsgToQueue(intent);
                } else {
                    processPushMsg(intent);
                }
            }
        });
    }

    /**
     * Called on a general error.
     *
     * @param context application's context.
     * @param errorId error id returned by the GCM service.
     */
    @Override
    protected void onError(Context context, final String errorId) {
        Logger.alc(this, "GCM Service error: " + errorId);

        //clear the stored push token
        doProcessPushToken(null);
    }

    ///////////////////////////////////////// PRIVATE METHODS ///////////////////////////////////////////////

    private void doProcessPushToken(final String registrationKey) {
        // The token may be null, after unregistration or an error, or empty; StringUtils.isEmpty
        // sends both to clearing the stored token, and any other value is saved into the storage
        // settings.
        submitPushTask(new Runnable() {

            @Override
            public void run() {
                if (mStorage == null || !mStorage.isServiceSessionOpened()) {
                    savePushTokenUpdateActionToQueue(registrationKey);
                } else {
                    Logger.d("Storing to DB new push token: " + registrationKey);

                    //STORE PUSH TOKEN
                    if (StringUtils.isEmpty(registrationKey)) {
                        GCMHelper.clearDevicePushToken(mStorage.getSettings());
                    } else {
                        GCMHelper.setDevicePushToken(registrationKey, mStorage.getSettings());
                    }
                }
            }
        });
    }

    @Override
    public void onStorageServiceConnected(final StorageServiceBinder service) {
        Logger.plc(this, ".onStorageServiceConnected();");

        // The connect work runs on the push executor so it is ordered with the push tasks that
        // test mStorage; tasks that ran before it have already queued their work.
        submitPushTask(new Runnable() {

            @Override
            public void run() {
                mStorage = service.getService();
                if (mStorage == null) {                             //ERROR!
                    Logger.w("mStorage is NULL right in onStorageServiceConnected()! very strange");
                } else {
                    // The session is opened synchronously, so isServiceSessionOpened is true for
                    // the replay below and for every later task.
                    mStorage.openServiceSessionSync(new StorageServiceParams(null));

                    // Replays the queue in arrival order; for example, a token change queued
                    // before two messages is stored before either message is shown.
                    processQueuedPushMessages();

                    // onDestroy's task ran while storage was null, so the shutdown it put off
                    // starts here, after the queue has been drained.
                    if (isServiceDestroyed) {
                        startPushExecutorShutdown();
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
                // After this, later tasks see null and queue their work again until a new
                // connection arrives.
                mStorage = null;
            }
        });
    }

    //////////processing PUSH methods///////////////////////////

    private synchronized boolean isAllFuturesDone() {
        // Returns true for an empty list and stops at the first future that is not finished.
        boolean result = true;

        for (Future future : mFutureList) {
            if (!future.isDone()) {
                result = false;
                break;
            }
        }

        return result;
    }

    private synchronized void submitPushTask(final Runnable task) {
        // Synchronized so the future list is not changed while isAllFuturesDone iterates it or
        // shutdown clears it.
        mFutureList.add(mPushExecutor.submit(task));
    }

    private synchronized void createNewPushExecutor() {
        // An existing executor is reused; a new one is made only when none exists, as after
        // shutdown has set it to null.
        if (mPushExecutor == null) {
            mPushExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("pushService"));
        }

        // Binds only while no storage is held; the service arrives later through the proxy.
        if (mStorage == null) {
            PTTApp.getInstance().bindStorageService(this, mStorageServiceConnectionProxy);          //see onStorageServiceConnected() / onStorageServiceDisconnected()
        }
    }

    /**
     * Runs shutdownPushExecutor on its own thread, because it waits for the push executor to
     * terminate. Called from inside a push task, it would wait on itself until the timeout.
     */
    private void startPushExecutorShutdown() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                shutdownPushExecutor();
            }
        }, "pushExecutorShutdowner").start();
    }

    private synchronized void shutdownPushExecutor() {
        Logger.d("Starting shutdown procedure for Push module, hash: @" + Integer.toHexString(hashCode()) + "; thread: " + Thread.currentThread().getName());

        // shutdown lets tasks that were already submitted finish but refuses new ones;
        // awaitTermination then waits up to 4 seconds for them.
        mPushExecutor.shutdown();
        try {
            Logger.d("Awaiting termination of all scheduled " + getClass().getSimpleName() + " tasks...");

            boolean isTimedOut;

            if (!mPushExecutor.awaitTermination(4, TimeUnit.SECONDS)) {
                isTimedOut = true;
            } else {
                isTimedOut = false;
            }
            if (isTimedOut) {
                Logger.w(getClass().getSimpleName() + " was timed out while awaiting termination of all scheduled tasks! Some Push data may be lost");
            } else {
                Logger.d(getClass().getSimpleName() + " has successfully finished all scheduled tasks");
            }
        } catch (InterruptedException e) {
            Logger.e("Awaiting termination of " + getClass().getSimpleName() + " is interrupted. Some Push data may be lost", e);
        }

        // Cleared after the wait, so a later createNewPushExecutor builds a fresh executor.
        mPushExecutor = null;
        mFutureList.clear();

        //CLOSE STORAGE SERVICE SESSION
        if (mStorage != null) {
            // Closes the session that the connect task opened, before the service is unbound.
            mStorage.closeServiceSession(null);
            mStorage = null;
        }
        PTTApp.getInstance().unbindPTTService(this, mStorageServiceConnectionProxy);
    }

    //////////processing queued PUSH messages/tokens///////////////////////////

    private void processPushMsg(Intent intent) {
        Logger.d("Processing push message: " + Utils.dumpAllIntentExtras(intent));

        PTTGCMCommand cmd;

        try {
            // The command is parsed from the intent extras; an IllegalArgumentException drops only
            // this message and logs its extras.
            cmd = new PTTGCMCommand(intent);
        } catch (IllegalArgumentException iae) {             //can't process push
            Logger.e("Can't parse push message: " + Utils.dumpAllIntentExtras(intent), iae);
            return;
        }

        // System messages become an info notification, and all other messages become a new-message
        // notification.
        if (cmd.isSystemMessage()) {
            NotificationCenter.getInstance().createInfoNotification(cmd.getSystemMessageText(), mStorage.getSettings());
        } else {
            // The badge count is the local unread total plus the count carried by the push; for
            // example, 3 stored unread and a push badge of 2 give 5.
            int unreadLocal = mStorage.getTotalUnreadCounter();
            Message msg = cmd.getMessage();
            Group group = mStorage.getGroup(msg.getGroupId());          //to retrieve group name. may be null

            //a nick equal to the id means no real nick came with the message
            if (StringUtils.equals(msg.getAuthor().getNick(), msg.getAuthor().getId())) {
                // Looks up the author by id to use the saved nick; when no contact is found, the
                // author data from the message stays as it is.
                Contact contact = mStorage.getContact(msg.getAuthor().getId());
                if (contact != null) {      //if contact == null the author will be from message
                    msg.getAuthor().setNick(contact.getNick());
                }
            }
            int unreadPush = cmd.getUnreadBadge();
            int unreadCounter = unreadLocal + unreadPush;
            NotificationCenter.getInstance().createNewMessageNotification(unreadCounter, msg, group, mStorage.getSettings());
        }
    }

    private void processPushToken(Intent intent) {
        Logger.d("Processing push token change from queue: " + Utils.dumpAllIntentExtras(intent));
        // A token queued as null reads back as null here, so it takes the clear branch.
        String newPushToken = intent.getExtras().getString(STORE_PUSH_TOKEN_EXTRA_NAME);

        //STORE PUSH TOKEN
        if (StringUtils.isEmpty(newPushToken)) {
            GCMHelper.clearDevicePushToken(mStorage.getSettings());
        } else {
            GCMHelper.setDevicePushToken(newPushToken, mStorage.getSettings());
        }
    }

    ///////////////////////////////////////// PUSH QUEUE methods ///////////////////////////////////////////////

    private void savePushMsgToQueue(Intent intent) {
        Logger.d("Adding push message to queue: " + intent);

        mPushQueue.add(intent);
    }

    private void savePushTokenUpdateActionToQueue(String newPushTokenValue) {
        Logger.d("Adding pushToken update action to queue, newPushTokenValue: " + newPushTokenValue);

        // The token is wrapped in an intent so token changes and messages share one ordered queue.
        Intent intent = new Intent(STORE_PUSH_TOKEN_INTENT_ACTION);
        intent.putExtra(STORE_PUSH_TOKEN_EXTRA_NAME, newPushTokenValue);

        mPushQueue.add(intent);
    }

    private void processQueuedPushMessages() {
        for (Intent queuedIntent : mPushQueue) {
            if (StringUtils.equals(STORE_PUSH_TOKEN_INTENT_ACTION, queuedIntent.getAction())) {
                processPushToken(queuedIntent);
            } else {
                processPushMsg(queuedIntent);
            }
        }

        // The list is cleared after the loop rather than item by item inside it, because removing
        // from a LinkedList during a for-each would throw ConcurrentModificationException.
        mPushQueue.clear();
    }
}
