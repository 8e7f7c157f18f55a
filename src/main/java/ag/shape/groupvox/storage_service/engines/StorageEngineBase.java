/*
 * Shared base for storage engines: keeps a list of event listeners and offers fire methods that
 * push results and errors to them, plus helpers that turn values into string bind arguments. Each
 * fire method walks the list from getCopy, resolves each weak reference and skips listeners that
 * have been garbage-collected. Listeners run synchronously on the thread that called the fire
 * method.
 */
package ag.shape.groupvox.storage_service.engines;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.storage_service.IStorageServiceEvents;
import ag.shape.groupvox.utils.CallbacksList;

import java.lang.ref.WeakReference;
import java.util.List;

public class StorageEngineBase {

    /**
     * Entries come back from getCopy as weak references, so a listener that nothing else
     * references can vanish without removeCallback being called.
     */
    private final CallbacksList<IStorageServiceEvents> mCallbacks = new CallbacksList<IStorageServiceEvents>();

    public void addCallback(IStorageServiceEvents callback) {
        mCallbacks.add(callback);
    }

    public void removeCallback(IStorageServiceEvents callback) {
        mCallbacks.remove(callback);
    }

    protected void fireStorageError(Exception ex) {
        List<WeakReference<IStorageServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IStorageServiceEvents> callbackRef : callbacks) {
            // get() returns null once the listener has been collected, and such entries are
            // skipped rather than removed.
            IStorageServiceEvents callback = callbackRef.get();
            if (callback != null) {
                callback.onStorageError(ex);
            }
        }
    }

    protected void fireOnStubDataGenerated(int groupsCount, int msgsPerGroupCount) {
        List<WeakReference<IStorageServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IStorageServiceEvents> callbackRef : callbacks) {
            IStorageServiceEvents callback = callbackRef.get();
            if (callback != null) {
                callback.onStubDataGenerated(groupsCount, msgsPerGroupCount);
            }
        }
    }

    protected void fireOnContactsLoaded(ContactType type, List<Contact> contacts) {
        List<WeakReference<IStorageServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IStorageServiceEvents> callbackRef : callbacks) {
            IStorageServiceEvents callback = callbackRef.get();
            if (callback != null) {
                callback.onContactsLoaded(type, contacts);
            }
        }
    }

    protected void fireOnGroupsLoaded(GroupType type, List<Group> groups) {
        List<WeakReference<IStorageServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IStorageServiceEvents> callbackRef : callbacks) {
            IStorageServiceEvents callback = callbackRef.get();
            if (callback != null) {
                callback.onGroupsLoaded(type, groups);
            }
        }
    }

    protected void fireOnMessagesLoaded(List<Message> msgs) {
        List<WeakReference<IStorageServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IStorageServiceEvents> callbackRef : callbacks) {
            IStorageServiceEvents callback = callbackRef.get();
            if (callback != null) {
                callback.onMessagesLoaded(msgs);
            }
        }
    }

    /**
     * Returns the same reference, so a null string stays null in the bind array.
     */
    protected String sqlStringValueOfString(String str) { return str; };
    protected String sqlStringValueOfInt(int val) { return String.valueOf(val); };
    protected String sqlStringValueOfLong(long val) { return String.valueOf(val); };
    /**
     * Encodes booleans as "1" for true and "0" for false, which matches how the engines compare
     * the stored flags.
     */
    protected String sqlIntStringValueOfBoolean(boolean val) { return String.valueOf(val ? 1 : 0); };

}
