/*
 * Keeps one SQLite database, a settings component and a single-threaded "storage" executor for the
 * app, and opens all three together the first time a session is opened. The callback passed with a
 * session is registered with the groups, messages, contacts and debug engines and is removed again
 * when that session closes. Most writes and loads are queued on the executor and return at once,
 * while lookups and counts run directly on the caller's thread. Until a session has opened, both
 * the database and the executor are null, so nothing but session, binding and file checks can be
 * used. When the shutdown timer fires, the service stops the connectivity receiver, drains queued
 * tasks for up to four seconds after a final cleanup of old messages, then closes settings and the
 * database.
 */
package ag.shape.groupvox.base.storage_service;

import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.exceptions.ExceptionsHandlingRunnable;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageDirection;
import ag.shape.groupvox.base.model.MessageType;
import ag.shape.groupvox.base.model.MessageVoiceStatus;
import ag.shape.groupvox.base.service_base.IPTTBaseServiceEvents;
import ag.shape.groupvox.base.service_base.PTTBaseService;
import ag.shape.groupvox.base.service_base.PTTBaseServiceParameters;
import ag.shape.groupvox.base.storage_service.database.DatabaseHelper;
import ag.shape.groupvox.base.storage_service.engines.ContactsEngine;
import ag.shape.groupvox.base.storage_service.engines.DebugEngine;
import ag.shape.groupvox.base.storage_service.engines.GroupsEngine;
import ag.shape.groupvox.base.storage_service.engines.MessagesEngine;
import ag.shape.groupvox.base.storage_service.settings.ISettings;
import ag.shape.groupvox.base.storage_service.settings.Settings;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.NamedThreadFactory;

import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Storage Service operates with low-level sqlite data operations.
 */
public class StorageService extends PTTBaseService implements IStorageService {

    /**
     * Returned from onBind; it holds this instance so bound clients can call the service directly.
     */
    private final IBinder mBinder;
    /**
     * The four engines are created once per service instance and survive session open and close;
     * only their registered callbacks change.
     */
    private final GroupsEngine mGroupsEngine;
    private final MessagesEngine mMessagesEngine;
    private final ContactsEngine mContactsEngine;
    private final DebugEngine mDebugEngine;
    /**
     * Null until openOrContinueSessionSync succeeds and again after closeDBAndShutdownExecutor.
     * Its null check, made under the instance lock, decides whether an open is still needed.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Volatile because it is written under the lock, possibly by the background opening thread,
     * but read without the lock in doOpenSession, isServiceSessionOpened and getSettings.
     */
    private volatile boolean mInitialized;
    /**
     * A single worker thread runs queued tasks one at a time in submission order. For example,
     * addMessage followed by setMessageReadStatus for the same id reaches the database in that
     * order.
     */
    private ScheduledExecutorService mExecutor;
    /**
     * Built on the open database; it is set to null again when opening fails or the database is
     * closed.
     */
    private Settings mSettings;

    /**
     * Only wires up the binder and engines; no database work happens until a session is opened.
     */
    public StorageService() {
        mBinder = new StorageServiceBinder(this);
        mGroupsEngine = new GroupsEngine();
        mMessagesEngine = new MessagesEngine();
        mContactsEngine = new ContactsEngine();
        mDebugEngine = new DebugEngine();
        mInitialized = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("StorageService > onStartCommand startRecording id " + startId + ": " + intent);
        // START_STICKY asks Android to recreate the service after the system kills it.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mShutdownTimeout = 300000; // timeout 5 min for storage service
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onShutdownTimer() {
        super.onShutdownTimer();
        // service is shutdown manually stop connectivity manager
        PTTApp.getInstance().stopConnectivityReceiver();
        // Runs after the base shutdown handling; everything already queued gets a chance to finish
        // before the database closes.
        closeDBAndShutdownExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.v("StorageService > onBind");
        return mBinder;
    }

    @Override
    public void openServiceSessionAsync(PTTBaseServiceParameters params) {
        super.openServiceSessionAsync(params);
        // Returns before the database is open if it was not yet initialized; the outcome reaches
        // the caller only through onStorageAvailable or onStorageError on its callback.
        doOpenSession((StorageServiceParams) params, false);
    }

    @Override
    public void openServiceSessionSync(PTTBaseServiceParameters params) {
        super.openServiceSessionSync(params);
        // Opens the database on the calling thread, which blocks until open or failure and the
        // callback have completed.
        doOpenSession((StorageServiceParams) params, true);
    }

    @Override
    public void closeServiceSession(IPTTBaseServiceEvents callback) {
        super.closeServiceSession(callback);
        // Assumes the callback is an IStorageServiceEvents or null; a null callback simply skips
        // removal from the engines.
        IStorageServiceEvents eventsHandler = (IStorageServiceEvents) callback;
        if (eventsHandler != null) {
            mGroupsEngine.removeCallback(eventsHandler);
            mMessagesEngine.removeCallback(eventsHandler);
            mContactsEngine.removeCallback(eventsHandler);
            mDebugEngine.removeCallback(eventsHandler);
        }
    }

    @Override
    public boolean isServiceSessionOpened() {
        // True only between a fully successful open and the start of closeDBAndShutdownExecutor.
        return mInitialized;
    }

    /**
     * The callback is registered with the engines before the database is opened, and it stays
     * registered even if opening then fails, until closeServiceSession removes it.
     */
    private void doOpenSession(StorageServiceParams params, boolean sync) {
        final IStorageServiceEvents storageCallback = params.storageCallback;
        if (storageCallback != null) {
            mGroupsEngine.addCallback(storageCallback);
            mMessagesEngine.addCallback(storageCallback);
            mContactsEngine.addCallback(storageCallback);
            mDebugEngine.addCallback(storageCallback);
        }
        // This check is not locked, so two callers can both get here. The synchronized null check
        // in openOrContinueSessionSync lets only the first open the database; the second just
        // receives onStorageAvailable.
        if (!mInitialized) {
            if (sync) {
                openOrContinueSessionSync(storageCallback);
            } else {
                // The thread name includes the params hash so concurrent opens can be told apart
                // in logs.
                new Thread("openStorage@" + params.hashCode()) {
                    @Override
                    public void run() {
                        openOrContinueSessionSync(storageCallback);
                    }
                }.start();
            }
        } else {
            // Already open: availability is reported at once on the calling thread.
            fireStorageAvailable(storageCallback);
        }
    }

    /**
     * Synchronized with closeDBAndShutdownExecutor, so an open and a close never interleave, and
     * repeated calls after a successful open only re-fire availability.
     */
    private synchronized void openOrContinueSessionSync(IStorageServiceEvents storageCallback) {
        if (mDatabase == null) {
            try {
                // open DB
                DatabaseHelper helper = new DatabaseHelper(PTTApp.getInstance());
                mDatabase = helper.getWritableDatabase();

                // create and init settings component
                mSettings = new Settings(mDatabase);

                // create executor for DB tasks
                mExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("storage"));
                // Set last, so the flag becomes true only once the database, settings and executor
                // all exist.
                mInitialized = true;

                Logger.d("DB successfully opened and inited");
            } catch (Throwable t) {
                // Throwable also catches errors. The partial state is rolled back so that a later
                // session open retries from scratch.
                Logger.e("unexpected DB error", t);
                mSettings = null;
                if (mDatabase != null) {
                    try {
                        mDatabase.close();
                    } catch (SQLException se) {
                        Logger.e("Error closing database", se);
                    }
                    mDatabase = null;
                }
                if (storageCallback != null) {
                    // The original throwable is wrapped as the cause. The return below means
                    // onStorageAvailable is not sent on this path.
                    storageCallback.onStorageError(new Exception(t));
                }
                return;
            }
        }
        fireStorageAvailable(storageCallback);
    }

    /**
     * Does nothing if the database is not open, so repeated shutdowns are harmless.
     */
    private synchronized void closeDBAndShutdownExecutor() {
        if (mDatabase != null) {
            // Cleared first so isServiceSessionOpened reports false while queued work is still
            // draining.
            mInitialized = false;

            //  submit shutdown task
            submitToExecutor(new Runnable() {
                @Override
                public void run() {
                    // before closing db clean all old messages
                    Logger.i("StorageService : clean up old messages, current count=" + mMessagesEngine.getMessagesCount(mDatabase));
                    mMessagesEngine.doCleanUpOldMessages(mDatabase);
                    Logger.i("StorageService : all old messages are cleaned, current count=" + mMessagesEngine.getMessagesCount(mDatabase));
                }
            });

            // terminate all registered tasks
            mExecutor.shutdown();
            // After shutdown the executor accepts no new tasks. On timeout or interruption the
            // code still goes on to close settings and the database, and the log notes that data
            // may be lost.
            boolean isTimedOut = false;
            try {
                Logger.d("Awaiting termination of all scheduled Storage tasks...");
                // Waits at most 4 seconds in total for the cleanup task and all earlier tasks.
                isTimedOut = !mExecutor.awaitTermination(4, TimeUnit.SECONDS);// 4 sec wait for termination of all tasks
                if (isTimedOut) {
                    Logger.w("StorageService was timed out while awaiting termination of all scheduled tasks! Some DB data may be lost");
                } else {
                    Logger.v("StorageService has successfully finished all scheduled tasks");
                }
            } catch (InterruptedException ie) {
                Logger.e("Awaiting termination of StorageService is interrupted. Some DB data may be lost", ie);
            }

            // close executor
            mExecutor = null;

            // wait for shutdown of settings
            mSettings.awaitShutdown();
            mSettings = null;

            // A close failure is only logged; the reference is cleared anyway, so the next open
            // creates a fresh connection.
            try {
                mDatabase.close();
                Logger.d("DB successfully closed");
            } catch (SQLException se) {
                Logger.e("Error closing database, but link to DB will still be NULL-ed", se);
            }

            mDatabase = null;
        }
    }

    /**
     * A null callback is tolerated so that sessions opened without one still work.
     */
    private void fireStorageAvailable(IStorageServiceEvents storageCallback) {
        if (storageCallback != null) {
            storageCallback.onStorageAvailable();
        }
    }

    /**
     * Every queued operation goes through here. It needs an open session, because mExecutor is
     * null before the first open and after a close.
     */
    private void submitToExecutor(Runnable task) {
        mExecutor.submit(new ExceptionsHandlingRunnable(task));
    }

    @Override
    public boolean hasStorageData() {
        // Checks only that the database file exists on disk, so it works before any session is
        // opened.
        File dbFile = getDatabasePath("groupvox.db");
        return dbFile.exists();
    }

    @Override
    public ISettings getSettings() {
        // Only logs when not initialized; it still returns mSettings, which is null in that case.
        if (!mInitialized) {
            Logger.e("Storage Service not initialized");
        }
        return mSettings;
    }

    @Override
    public void loadGroups(final GroupType type) {
        Logger.d("StorageService > loadGroups type:" + type);
        // The queued pattern used throughout: the call returns immediately and the engine runs
        // later on the storage thread against mDatabase.
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doLoadGroups(mDatabase, type);
            }
        });
    }

    @Override
    public void loadMessages(final String requestId, final String groupId, final int offset, final int limit) {
        Logger.d("StorageService > loadMessages requestId=" + requestId + ", groupId=" + groupId + ", offset=" + offset + ", limit=" + limit);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doLoadMessages(mDatabase, requestId, groupId, offset, limit);
            }
        });
    }

    @Override
    public void loadContacts(final ContactType type) {
        Logger.d("StorageService > loadContacts type:" + type);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doLoadContacts(mDatabase, type);
            }
        });
    }

    @Override
    public void loadRecentContacts(final ContactType type) {
        Logger.v("StorageService > loadRecentContacts type:" + type);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doLoadRecentContacts(mDatabase, type);
            }
        });
    }

    @Override
    public void mergeGroups(final GroupType type, final List<Group> groups) {
        Logger.v("StorageService > mergeGroups type=" + type + " count:" + groups.size());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doMerge(mDatabase, type, groups);
            }
        });
    }

    @Override
    public void addGroup(final Group group) {
        Logger.v("StorageService > addGroup id=" + group.getId());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doAddGroup(mDatabase, group);
            }
        });
    }

    @Override
    public void removeGroup(final Group group) {
        Logger.v("StorageService > removeGroup id=" + group.getId());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doRemoveGroup(mDatabase, group);
            }
        });
    }

    @Override
    public Group getGroup(String id) {
        Logger.v("StorageService > getGroup id=" + id);
        // Runs directly on the caller's thread, not through the queue, so it may miss writes still
        // waiting there. For example, addGroup followed at once by getGroup for the same id can
        // find nothing.
        return mGroupsEngine.doGetGroup(mDatabase, id);
    }

    @Override
    public Group getGroupWithSingleParticipant(final String singleParticipantId, final String topic) {
        Logger.v("StorageService > getGroupWithSingleParticipant singleParticipantId:" + singleParticipantId);
        // Also a direct read that bypasses the queue.
        return mGroupsEngine.getGroupWithSingleParticipant(mDatabase, singleParticipantId, topic);
    }

    @Override
    public void updateParticipants(final Group group) {
        Logger.v("StorageService > updateParticipants id=" + group.getId());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.updateParticipants(mDatabase, group);
            }
        });
    }

    @Override
    public void updateGroupType(final Group group) {
        Logger.v("StorageService > updateGroupType id=" + group.getId());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doUpdateType(mDatabase, group);
            }
        });
    }

    @Override
    public void updateGroupTopic(final String id, final String topic) {
        Logger.v("StorageService > updateGroupTopic id=" + id + " topic=" + topic);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doUpdateTopic(mDatabase, id, topic);
            }
        });
    }

    @Override
    public void updateGroupMuteFlag(final String id, final boolean mute) {
        Logger.v("StorageService > updateGroupMuteFlag id=" + id + " mute=" + mute);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doUpdateMuteFlag(mDatabase, id, mute);
            }
        });
    }

    @Override
    public void updateGroupAvatar(final String id, final String hash) {
        Logger.v("StorageService > updateContactAvatar id=" + id + " hash=" + hash);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doUpdateAvatar(mDatabase, id, hash);
            }
        });
    }

    @Override
    public void updateGroupLastModified(final String id, final long lastModified) {
        Logger.v("StorageService > updateGroupLastModified id=" + id + " lastModified=" + lastModified);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doUpdateLastModified(mDatabase, id, lastModified);
            }
        });
    }

    @Override
    public boolean isMessageExist(String id) {
        Logger.v("StorageService > isMessageExist id=" + id);
        // A direct read; a message just passed to addMessage may not be visible yet.
        return mMessagesEngine.isMessageExist(mDatabase, id);
    }

    @Override
    public void addMessage(final Message msg) {
        Logger.v("StorageService > addMessage id=" + msg.getId());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doAddMessage(mDatabase, msg);
            }
        });
    }

    @Override
    public void addMessageSync(final Message msg) {
        Logger.v("StorageService > addMessageSync id=" + msg.getId());
        // Runs the insert on the caller's thread, bypassing the queue, so it can happen at the
        // same time as tasks on the storage thread.
        mMessagesEngine.doAddMessage(mDatabase, msg);
    }

    @Override
    public void addMessages(final List<Message> msgs) {
        Logger.v("StorageService > addMessages count=" + msgs.size());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doAddMessages(mDatabase, msgs);
            }
        });
    }

    @Override
    public void setMessageSendStatus(final String id) {
        Logger.v("StorageService > setMessageSendStatus id=" + id);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doSetSendStatus(mDatabase, id);
            }
        });
    }

    @Override
    public void setMessageDownloadedStatus(final Message msg) {
        Logger.v("StorageService > doSetDownloadedStatus id=" + msg.getId());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doSetDownloadedStatus(mDatabase, msg);
            }
        });
    }

    @Override
    public void setMessageReadStatus(final String messageId) {
        Logger.v("StorageService > setMessageReadStatus messageId=" + messageId);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doSetReadStatus(mDatabase, messageId);
            }
        });
    }

    @Override
    public void setMessagesReadStatus(final String groupId) {
        Logger.v("StorageService > setMessagesReadStatus groupId=" + groupId);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doSetReadStatusByGroup(mDatabase, groupId);
            }
        });
    }

    @Override
    public void setTextOnlyMessagesReadStatus(final String groupId) {
        Logger.v("StorageService > setMessagesReadStatus groupId=" + groupId);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doSetTextOnlyMessagesReadStatus(mDatabase, groupId);
            }
        });
    }

    @Override
    public void setMessageVoiceStatus(final String id, final MessageVoiceStatus voiceStatus) {
        Logger.v("StorageService > setMessageVoiceStatus msgId=" + id);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doSetVoiceStatus(mDatabase, id, voiceStatus);
            }
        });
    }

    @Override
    public void updateMessageDuration(final Message msg) {
        Logger.v("StorageService > updateMessageDuration id=" + msg.getId());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doUpdateMessageDuration(mDatabase, msg);
            }
        });
    }

    @Override
    public void addContact(final Contact contact) {
        Logger.v("StorageService > addContact id=" + contact.getId());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doAddContact(mDatabase, contact);
            }
        });
    }

    @Override
    public void setContactNick(final String id, final String nick) {
        Logger.v("StorageService > setContactNick id=" + id);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doUpdateNick(mDatabase, id, nick);
            }
        });
    }

    @Override
    public void removeContact(final Contact contact) {
        Logger.v("StorageService > removeContact id=" + contact.getId());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doRemoveContact(mDatabase, contact);
            }
        });
    }

    @Override
    public void mergeContacts(final ContactType type, final List<Contact> contacts) {
        Logger.v("StorageService > mergeContacts type=" + type + " count:" + contacts.size());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doMerge(mDatabase, type, contacts);
            }
        });
    }

    @Override
    public Contact getContact(String id) {
        Logger.v("StorageService > getContact id=" + id);
        return mContactsEngine.doGetContact(mDatabase, id);
    }

    @Override
    public void updateContactAvatar(final String id, final String hash) {
        Logger.v("StorageService > updateContactAvatar id=" + id + " hash=" + hash);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doUpdateAvatar(mDatabase, id, hash);
            }
        });
    }

    @Override
    public void fillRecentContacts(final List<Contact> recentContacts) {
        Logger.v("StorageService > fillRecentContacts, size=" + recentContacts.size());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doFillRecentContacts(mDatabase, recentContacts);
            }
        });
    }

    @Override
    public void updateContacts(final Hashtable<String, String> contacts) {
        Logger.v("StorageService > updateContacts, size=" + contacts.size());
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doUpdateContacts(mDatabase, contacts);
            }
        });
    }

    @Override
    public void cleanAllData() {
        Logger.v("StorageService > cleanAllData");
        // Runs synchronously on the caller's thread, not queued. It clears messages first, then
        // contacts, then groups, passing null as the second argument to both doClear calls.
        mMessagesEngine.doClear(mDatabase);
        mContactsEngine.doClear(mDatabase, null);
        mGroupsEngine.doClear(mDatabase, null);
    }

    @Override
    public int getTotalUnreadCounter() {
        Logger.v("StorageService > getTotalUnreadCounter");
        // A direct read, not queued.
        return mMessagesEngine.getTotalUnreadCounterExcludingMutedGroups(mDatabase);
    }

    @Override
    public List<Message> getUnsendMessages(MessageType type, long createdAfter) {
        Logger.v("StorageService > getUnsendMessages type=" + type, " createdAfter=" + createdAfter);
        // A direct read; messages queued by addMessage may not be included yet.
        return mMessagesEngine.getUnsendMessages(mDatabase, type, createdAfter);
    }

    @Override
    public void generateALotOfGroupsAndMessages() {
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                // Passes this service to the debug engine and runs on the storage thread. Any
                // tasks queued during generation run only after this one finishes.
                mDebugEngine.generate(StorageService.this);
            }
        });
    }

    @Override
    public Contact getMyself() {
        Logger.v("StorageService > getMyself");
        // Looks up the built-in contact of type MYSELF directly on the caller's thread.
        return mContactsEngine.doGetBuiltInContact(mDatabase, ContactType.MYSELF);
    }

    @Override
    public int getGroupsCount(GroupType type) {
        Logger.v("StorageService > getGroupsCount type:" + type);
        // A direct count; pending queued merges or additions are not reflected.
        return mGroupsEngine.doGetCount(mDatabase, type);
    }

    @Override
    public int getMessagesCountForGroup(String groupId) {
        Logger.v("StorageService > getMessagesCountForGroup id=" + groupId);
        return mGroupsEngine.doGetMessagesCountForGroup(mDatabase, groupId);
    }

    @Override
    public void loadGroupUnreadCounter(final String groupId) {
        Logger.v("StorageService > loadGroupUnreadCounter id=" + groupId);
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                // Queued, and this method returns nothing; the engine call's result is not used
                // here.
                mGroupsEngine.doGetUnreadMessagesCountForGroup(mDatabase, groupId);
            }
        });
    }

    @Override
    public boolean isSatisfyConditionsToMakePRWallPost() {
        // Runs three direct queries on the caller's thread.
        Logger.v("StorageService > isSatisfyConditionsToMakePRWallPost");
        // conditions are next:
        // 1. own talk message exist
        int ownVoiceMsgCount = mMessagesEngine.getMessagesCountByParams(mDatabase,
                MessageType.VOICE, MessageDirection.OUTGOING, true, MessageVoiceStatus.COMPLETE);
        // 2. other talk message exist
        int otherVoiceMsgCount = mMessagesEngine.getMessagesCountByParams(mDatabase,
                MessageType.VOICE, MessageDirection.INCOMING, true, MessageVoiceStatus.COMPLETE);
        // 3. at least one PTT group exist
        int pttGroupsCount = mGroupsEngine.doGetCount(mDatabase, GroupType.PTT_GROUP);

        // All three counts must be positive. For example, own=2, other=0 and groups=1 gives false,
        // because no completed incoming voice message exists.
        return (ownVoiceMsgCount > 0) && (otherVoiceMsgCount > 0) && (pttGroupsCount > 0);
    }

    @Override
    public List<String> getMuteGroups() {
        Logger.v("StorageService > getMuteGroups");
        // A direct read on the caller's thread.
        return mGroupsEngine.doGetMuteGroups(mDatabase);
    }
}
