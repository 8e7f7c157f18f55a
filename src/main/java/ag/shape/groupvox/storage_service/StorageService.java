/*
 * Android service that owns the app's SQLite database and routes storage calls to four engines.
 * Opening a session registers the caller's callback with every engine. On the first open it also
 * creates the database, the settings and a single-thread storage executor, and then fires
 * onStorageAvailable. Write and load calls are queued on that executor, so they run one at a time
 * in the order submitted. Count and get calls query mDatabase directly on the caller's thread. The
 * database is closed, after queued tasks drain, when the shutdown timer fires or the service is
 * destroyed.
 */
package ag.shape.groupvox.storage_service;

import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.model.MessageVoiceStatus;
import ag.shape.groupvox.service_base.IPTTBaseServiceEvents;
import ag.shape.groupvox.service_base.PTTBaseService;
import ag.shape.groupvox.service_base.PTTBaseServiceParameters;
import ag.shape.groupvox.storage_service.database.DatabaseHelper;
import ag.shape.groupvox.storage_service.engines.ContactsEngine;
import ag.shape.groupvox.storage_service.engines.DebugEngine;
import ag.shape.groupvox.storage_service.engines.GroupsEngine;
import ag.shape.groupvox.storage_service.engines.MessagesEngine;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.Settings;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.NamedThreadFactory;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StorageService extends PTTBaseService implements IStorageService {

    /**
     * Null before the first open and after a close; both openOrContinueSessionSync and
     * closeDBAndShutdownExecutor test its null state to decide whether they have work to do.
     */
    private SQLiteDatabase mDatabase;

    // engines
    private final GroupsEngine mGroupsEngine = new GroupsEngine();

    private final MessagesEngine mMessagesEngine = new MessagesEngine();

    private final ContactsEngine mContactsEngine = new ContactsEngine();

    /**
     * Unlike the other engines, its generate step receives the service itself rather than the
     * database.
     */
    private final DebugEngine mDebugEngine = new DebugEngine();

    /**
     * Created once with the service, so every bind returns the same binder pointing to this
     * instance.
     */
    private final IBinder mBinder = new StorageServiceBinder(this);

    // storage settings
    private Settings mSettings;

    // db executor
    private ScheduledExecutorService mExecutor;

    /**
     * Volatile because doOpenSession and isServiceSessionOpened read it without the lock that
     * guards opening and closing; it is true only from a completed open until a close begins.
     */
    private volatile boolean mInitialized = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("StorageService > onStartCommand startRecording id " + startId + ": " + intent);
        return START_STICKY; // run until explicitly stopped
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mShutdownTimeout = PTTConstants.STORAGE_SHUTDOWN_DELAY; // 10 minutes
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also reached from onShutdownTimer; the null check inside makes a second call do nothing.
        closeDBAndShutdownExecutor();
    }

    @Override
    protected void onShutdownTimer() {
        super.onShutdownTimer();
        // When the idle timer expires, the app's connectivity receiver is stopped along with
        // storage.
        PTTApp.getInstance().stopConnectivityReceiver();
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
        // The cast requires StorageServiceParams; any other parameters type throws
        // ClassCastException here.
        doOpenSession((StorageServiceParams) params, false);
    }

    @Override
    public void openServiceSessionSync(PTTBaseServiceParameters params) {
        super.openServiceSessionSync(params);
        doOpenSession((StorageServiceParams) params, true);
    }

    @Override
    public void closeServiceSession(IPTTBaseServiceEvents callback) {
        super.closeServiceSession(callback);
        // The base class handles the session first; a null callback then skips removal from the
        // engines.
        final IStorageServiceEvents eventsHandler = (IStorageServiceEvents) callback;
        if (eventsHandler != null) {
            mGroupsEngine.removeCallback(eventsHandler);
            mMessagesEngine.removeCallback(eventsHandler);
            mContactsEngine.removeCallback(eventsHandler);
            mDebugEngine.removeCallback(eventsHandler);
        }
    }

    @Override
    public boolean isServiceSessionOpened() {
        // Reflects only the volatile flag, so it turns false as soon as a close starts, before the
        // database is actually closed.
        return mInitialized;
    }

    /**
     * Registers the callback before opening, so it is attached to the engines before any queued
     * work can run. Example: if the session is already open, onStorageAvailable fires at once on
     * the calling thread. Otherwise sync=true opens on the caller's thread, and sync=false opens
     * on a new thread named after the params' hash code.
     */
    private void doOpenSession(StorageServiceParams params, boolean sync) {
        final IStorageServiceEvents storageCallback = params.storageCallback;
        if (storageCallback != null) {
            mGroupsEngine.addCallback(storageCallback);
            mMessagesEngine.addCallback(storageCallback);
            mContactsEngine.addCallback(storageCallback);
            mDebugEngine.addCallback(storageCallback);
        }
        // Read without the lock, so two callers can both see false. openOrContinueSessionSync then
        // opens only once, and the second caller finds mDatabase set and just gets
        // onStorageAvailable.
        if (!mInitialized) {
            if (sync) {
                openOrContinueSessionSync(storageCallback);
            } else {
                new Thread("openStorage@" + params.hashCode()) {
                    @Override
                    public void run() {
                        openOrContinueSessionSync(storageCallback);
                    }
                }.start();
            }
        } else {
            fireStorageAvailable(storageCallback);
        }
    }

    /**
     * Synchronized with closeDBAndShutdownExecutor so an open and a close never interleave.
     * getWritableDatabase lets DatabaseHelper create or upgrade the schema on first use; if it or
     * Settings throws, mDatabase stays null.
     */
    private synchronized void openOrContinueSessionSync(IStorageServiceEvents storageCallback) {
        if (mDatabase == null) {
            final DatabaseHelper helper = new DatabaseHelper(PTTApp.getInstance());
            final SQLiteDatabase database = helper.getWritableDatabase();
            mSettings = new Settings(database);
            // A single thread means queued storage tasks never run concurrently and always run in
            // submit order.
            mExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("storage"));
            // Set once settings and executor exist, so a failed open is tried again by the next one.
            mDatabase = database;
            mInitialized = true;
            Logger.v("DB successfully opened and inited");
        }
        // Fired even when the database was already open, so every caller that reaches here is told
        // storage is ready.
        fireStorageAvailable(storageCallback);
    }

    /**
     * The order matters. The executor is drained first because its tasks use mDatabase. Settings
     * are told to finish next. Only then is the database closed and nulled, so the next open
     * creates everything again.
     */
    private synchronized void closeDBAndShutdownExecutor() {
        if (mDatabase != null) {
            // Cleared first so that a session opening during the close takes the open path. It
            // then blocks on this lock and reopens afterwards, instead of being told storage is
            // available.
            mInitialized = false;

            // shutdown refuses new tasks but lets already queued ones run; awaitTermination then
            // waits up to 4 seconds for them.
            mExecutor.shutdown();
            try {
                Logger.v("Awaiting termination of all scheduled Storage tasks...");
                // A false result from awaitTermination only produces a warning; the close
                // continues regardless.
                boolean isTimedOut = !mExecutor.awaitTermination(4, TimeUnit.SECONDS);
                if (isTimedOut) {
                    Logger.w("StorageService was timed out while awaiting termination of all scheduled tasks! Some DB data may be lost");
                } else {
                    Logger.v("StorageService has successfully finished all scheduled tasks");
                }
            } catch (InterruptedException e) {
                // Interruption is logged and the close continues without waiting any longer.
                Logger.e("Awaiting termination of StorageService is interrupted. Some DB data may be lost", e);
            }
            mExecutor = null;

            mSettings.awaitShutdown();
            mSettings = null;

            mDatabase.close();
            mDatabase = null;
            Logger.v("DB successfully closed");
        }
    }

    /**
     * Calls the callback on the current thread; a null callback, which StorageServiceParams
     * allows, is ignored.
     */
    private void fireStorageAvailable(final IStorageServiceEvents storageCallback) {
        if (storageCallback != null) {
            storageCallback.onStorageAvailable();
        }
    }

    @Override
    public boolean hasStorageData() {
        // getDatabasePath resolves DB_NAME in the app's database directory; only the file's
        // existence is tested, so an open session is not needed.
        final File dbFile = getDatabasePath(StorageConstants.DB_NAME);
        return dbFile.exists();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public ISettings getSettings() {
        // Null before the first open and after a close, since closeDBAndShutdownExecutor clears
        // it.
        return mSettings;
    }

    @Override
    public void loadGroups(final GroupType type) {
        Logger.v("StorageService > loadGroups type:" + type);
        // Queued on the storage executor; mDatabase is read when the task runs, not when it is
        // submitted.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doLoadGroups(mDatabase, type);
            }
        });
    }

    @Override
    public void loadMessages(final String groupId) {
        Logger.v("StorageService > loadMessages groupId=" + groupId);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doLoadMessages(mDatabase, groupId);
            }
        });
    }

    @Override
    public void loadContacts(final ContactType type) {
        Logger.v("StorageService > loadContacts type:" + type);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doLoadContacts(mDatabase, type);
            }
        });
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void mergeGroups(final GroupType type, final List<Group> groups) {
        // The list is captured by reference and read later on the storage thread, so the caller
        // should leave it unchanged after this call; it must be non-null because its size is
        // logged first.
        Logger.v("StorageService > mergeGroups type=" + type + " count:" + groups.size());
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doMerge(mDatabase, type, groups);
            }
        });
    }

    @Override
    public void addGroup(final Group group) {
        Logger.v("StorageService > addGroup id=" + group.getId());
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doAddGroup(mDatabase, group);
            }
        });
    }

    @Override
    public void removeGroup(final Group group) {
        Logger.v("StorageService > removeGroup id=" + group.getId());
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doRemoveGroup(mDatabase, group);
            }
        });
    }

    @Override
    public Group getGroup(String id) {
        Logger.v("StorageService > getGroup id=" + id);
        // Runs on the caller's thread and bypasses the executor, so it sees only writes the
        // storage thread has already finished. For example, a getGroup right after addGroup may
        // not find the new group yet.
        return mGroupsEngine.doGetGroup(mDatabase, id);
    }

    @Override
    public Group getGroupWithSingleParticipant(String singleParticipantId, String topic) {
        Logger.v("StorageService > getGroupWithSingleParticipant singleParticipantId:" + singleParticipantId);
        return mGroupsEngine.getGroupWithSingleParticipant(mDatabase, singleParticipantId, topic);
    }

    @Override
    public void updateParticipants(final Group group) {
        Logger.v("StorageService > updateParticipants id=" + group.getId());
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.updateParticipants(mDatabase, group);
            }
        });
    }

    @Override
    public void updateGroupType(final Group group) {
        Logger.v("StorageService > updateGroupType id=" + group.getId());
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doUpdateType(mDatabase, group);
            }
        });
    }

    @Override
    public void updateGroupTopic(final String id, final String topic) {
        Logger.v("StorageService > updateGroupTopic id=" + id + " topic=" + topic);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doUpdateTopic(mDatabase, id, topic);
            }
        });
    }

    @Override
    public void updateGroupAvatar(final String id, final String hash) {
        Logger.v("StorageService > updateContactAvatar id=" + id + " hash=" + hash);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doUpdateAvatar(mDatabase, id, hash);
            }
        });
    }

    @Override
    public void updateGroupLastModified(final String id, final long lastModified) {
        Logger.v("StorageService > updateGroupLastModified id=" + id + " lastModified=" + lastModified);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mGroupsEngine.doUpdateLastModified(mDatabase, id, lastModified);
            }
        });
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public boolean isMessageExist(String id) {
        Logger.v("StorageService > isMessageExist id=" + id);
        // Same direct read as getGroup: a message queued by addMessage becomes visible only once
        // the storage thread has inserted it.
        return mMessagesEngine.isMessageExist(mDatabase, id);
    }

    @Override
    public void addMessage(final Message msg) {
        Logger.v("StorageService > addMessage id=" + msg.getId());
        // Because the executor is single-threaded, a later setMessageReadStatus or
        // setMessageVoiceStatus for the same message runs after this insert.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doAddMessage(mDatabase, msg);
            }
        });
    }

    @Override
    public void addMessages(final List<Message> msgs) {
        // msgs is read later on the storage thread, so it must not be modified after the call.
        Logger.v("StorageService > addMessages count=" + msgs.size());
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doAddMessages(mDatabase, msgs);
            }
        });
    }

    @Override
    public void setMessageSendStatus(final String id) {
        Logger.v("StorageService > setMessageSendStatus id=" + id);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doSetSendStatus(mDatabase, id);
            }
        });
    }

    @Override
    public void setMessageDownloadedStatus(final Message msg) {
        Logger.v("StorageService > doSetDownloadedStatus id=" + msg.getId());
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doSetDownloadedStatus(mDatabase, msg);
            }
        });
    }

    @Override
    public void setMessageReadStatus(final String messageId) {
        Logger.v("StorageService > setMessageReadStatus messageId=" + messageId);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doSetReadStatus(mDatabase, messageId);
            }
        });
    }

    @Override
    public void setMessagesReadStatus(final String groupId) {
        Logger.v("StorageService > setMessagesReadStatus groupId=" + groupId);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doSetReadStatusByGroup(mDatabase, groupId);
            }
        });
    }

    @Override
    public void setTextOnlyMessagesReadStatus(final String groupId) {
        Logger.v("StorageService > setMessagesReadStatus groupId=" + groupId);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doSetTextOnlyMessagesReadStatus(mDatabase, groupId);
            }
        });
    }

    @Override
    public void setMessageVoiceStatus(final String id, final MessageVoiceStatus voiceStatus) {
        Logger.v("StorageService > setMessageVoiceStatus msgId=" + id);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doSetVoiceStatus(mDatabase, id, voiceStatus);
            }
        });
    }

    @Override
    public void updateMessageDuration(final Message msg) {
        Logger.v("StorageService > updateMessageDuration id=" + msg.getId());
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mMessagesEngine.doUpdateMessageDuration(mDatabase, msg);
            }
        });
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void addContact(final Contact contact) {
        Logger.v("StorageService > addContact id=" + contact.getId());
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doAddContact(mDatabase, contact);
            }
        });
    }

    @Override
    public void setContactNick(final String id, final String nick) {
        Logger.v("StorageService > setContactNick id=" + id);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doUpdateNick(mDatabase, id, nick);
            }
        });
    }

    @Override
    public void removeContact(final Contact contact) {
        Logger.v("StorageService > removeContact id=" + contact.getId());
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doRemoveContact(mDatabase, contact);
            }
        });
    }

    @Override
    public void mergeContacts(final ContactType type, final List<Contact> contacts) {
        Logger.v("StorageService > mergeContacts type=" + type + " count:" + contacts.size());
        // As with mergeGroups, the contacts list is read later on the storage thread and must not
        // change after the call.
        mExecutor.submit(new Runnable() {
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
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doUpdateAvatar(mDatabase, id, hash);
            }
        });
    }

    @Override
    public void clearContacts(final ContactType type) {
        Logger.v("StorageService > clearContacts");
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mContactsEngine.doClear(mDatabase, type);
            }
        });
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void cleanAllData() {
        Logger.v("StorageService > cleanAllData");
        // Runs on the caller's thread rather than through the executor, clearing messages, then
        // contacts, then groups.
        mMessagesEngine.doClear(mDatabase);
        mContactsEngine.doClear(mDatabase, null);
        mGroupsEngine.doClear(mDatabase, null);
    }

    @Override
    public int getTotalUnreadCounter() {
        Logger.v("StorageService > getTotalUnreadCounter");
        // Direct query on the caller's thread; unread changes still queued on the executor are not
        // yet counted.
        return mMessagesEngine.getTotalUnreadCounter(mDatabase);
    }

    @Override
    public List<Message> getUnsendMessages(MessageType type, long createdAfter) {
        Logger.v("StorageService > getUnsendMessages type=" + type, " createdAfter=" + createdAfter);
        return mMessagesEngine.getUnsendMessages(mDatabase, type, createdAfter);
    }

    @Override
    public void generateALotOfGroupsAndMessages() {
        // Runs on the storage thread and passes the service itself to the debug engine, rather
        // than mDatabase.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mDebugEngine.generate(StorageService.this);
            }
        });
    }

    @Override
    public Contact getMyself() {
        Logger.v("StorageService > getMyself");
        // Both built-in contacts come from the same lookup, selected by ContactType.
        return mContactsEngine.doGetBuiltInContact(mDatabase, ContactType.MYSELF);
    }

    @Override
    public Contact getSystem() {
        Logger.v("StorageService > getSystem");
        return mContactsEngine.doGetBuiltInContact(mDatabase, ContactType.SYSTEM);
    }

    @Override
    public int getGroupsCount(GroupType type) {
        Logger.v("StorageService > getGroupsCount type:" + type);
        return mGroupsEngine.doGetCount(mDatabase, type);
    }

    @Override
    public int getContactsCount(ContactType type) {
        Logger.v("StorageService > getContactsCount type:" + type);
        return mContactsEngine.doGetCount(mDatabase, type);
    }

    @Override
    public int getMessagesCountForGroup(Group group) {
        Logger.v("StorageService > getMessagesCountForGroup id=" + group.getId());
        // The groups engine counts by the group's id, so group must be non-null.
        return mGroupsEngine.doGetMessagesCountForGroup(mDatabase, group.getId());
    }
}
