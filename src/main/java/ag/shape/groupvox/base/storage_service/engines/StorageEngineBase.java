/*
 * Base for storage engines: holds the listeners for storage events and gives subclasses one fire
 * method per event, plus helpers that turn values into strings for SQL bind arguments. Each fire
 * method walks the list of weak references returned by getCopy, skips listeners that have been
 * cleared, and calls the matching IStorageServiceEvents method on the calling thread. Subclasses
 * call fire methods directly after their database work, so listeners run before the engine method
 * returns.
 */
package ag.shape.groupvox.base.storage_service.engines;

import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.storage_service.IStorageServiceEvents;
import ag.shape.groupvox.base.utils.CallbacksList;

import java.lang.ref.WeakReference;
import java.util.List;

public class StorageEngineBase {
	
	/**
	 * Each engine instance has its own listener list; getCopy hands back weak references, so a
	 * listener that is no longer referenced elsewhere is skipped during dispatch.
	 */
	private final CallbacksList<IStorageServiceEvents> mCallbacks = new CallbacksList<IStorageServiceEvents>();
	
	public void addCallback( IStorageServiceEvents callback ) {
		mCallbacks.add( callback );
	}
	public void removeCallback( IStorageServiceEvents callback ) {
		mCallbacks.remove( callback );
	}

	//events

	protected void fireStorageError( Exception e ) {
		// The loop runs over the list returned by getCopy rather than over mCallbacks itself.
		List<WeakReference<IStorageServiceEvents>> copy = mCallbacks.getCopy();
		for( WeakReference<IStorageServiceEvents> ref: copy ) {
			IStorageServiceEvents callback = ref.get();
			// A null here means the listener was garbage collected; it is skipped, not reported.
			if( callback != null ) {
				callback.onStorageError(e);
			}
		}		
	}

	protected void fireOnStubDataGenerated( int groupsCount, int messagesPerGroup ) {
		List<WeakReference<IStorageServiceEvents>> copy = mCallbacks.getCopy();
		for( WeakReference<IStorageServiceEvents> ref: copy ) {
			IStorageServiceEvents callback = ref.get();
			if( callback != null ) {
				callback.onStubDataGenerated(groupsCount, messagesPerGroup);
			}
		}
	}

	protected void fireOnContactsLoaded(ContactType contactType, List<Contact> loadedContacts ) {		
		List<WeakReference<IStorageServiceEvents>> copy = mCallbacks.getCopy();
		for( WeakReference<IStorageServiceEvents> ref: copy ) {
			IStorageServiceEvents callback = ref.get();
			if( callback != null ) {
				callback.onContactsLoaded(contactType, loadedContacts);
			}
		}
	}

	protected void fireOnRecentContactsLoaded(ContactType contactType, List<Contact> loadedContacts ) {
		List<WeakReference<IStorageServiceEvents>> copy = mCallbacks.getCopy();
		for( WeakReference<IStorageServiceEvents> ref: copy ) {
			IStorageServiceEvents callback = ref.get();
			if( callback != null ) {
				callback.onRecentContactsLoaded(contactType, loadedContacts);
			}
		}
	}

	protected void fireOnGroupsLoaded(GroupType groupType, List<Group> loadedGroups) {
		List<WeakReference<IStorageServiceEvents>> copy = mCallbacks.getCopy();
		for( WeakReference<IStorageServiceEvents> ref: copy ) {
			IStorageServiceEvents callback = ref.get();
			if( callback != null ) {
				callback.onGroupsLoaded(groupType, loadedGroups);
			}
		}
	}

	/**
	 * The same list object is passed to every listener.
	 */
	protected void fireOnMessagesLoaded(String requestId, String groupId, List<Message> loadedMessages) {
		List<WeakReference<IStorageServiceEvents>> copy = mCallbacks.getCopy();
		for( WeakReference<IStorageServiceEvents> ref: copy ) {
			IStorageServiceEvents callback = ref.get();
			if( callback != null ) {
				callback.onMessagesLoaded(requestId, groupId, loadedMessages);
			}
		}
	}

	/**
	 * Paired by doLoadMessages with fireOperationFinished, which it sends after loading, on
	 * success or failure.
	 */
	protected void fireOperationInProgress() {
		List<WeakReference<IStorageServiceEvents>> copy = mCallbacks.getCopy();
		for( WeakReference<IStorageServiceEvents> ref: copy ) {
			IStorageServiceEvents callback = ref.get();
			if( callback != null ) {
				callback.storageOperationInProgress();
			}
		}
	}

	protected void fireOperationFinished() {
		List<WeakReference<IStorageServiceEvents>> copy = mCallbacks.getCopy();
		for( WeakReference<IStorageServiceEvents> ref: copy ) {
			IStorageServiceEvents callback = ref.get();
			if( callback != null ) {
				callback.storageOperationFinished();
			}
		}
	}

	protected void fireOnGroupUnreadCounterLoaded(String groupId, int unreadCounter) {
		List<WeakReference<IStorageServiceEvents>> copy = mCallbacks.getCopy();
		for( WeakReference<IStorageServiceEvents> ref: copy ) {
			IStorageServiceEvents callback = ref.get();
			if( callback != null ) {
				callback.onGroupUnreadCounterLoaded(groupId, unreadCounter);
			}
		}
	}
	
	//helpers
	
	protected String sqlStringValueOfString( String val ) {
		// Returns the value unchanged, null included.
		return val;
	}

	protected String sqlStringValueOfInt( int val ) {
		return String.valueOf(val);
	}

	protected String sqlStringValueOfLong( long val ) {
		return String.valueOf(val);
	}

	/**
	 * Encodes true as "1" and false as "0", matching reads that treat any int above 0 as true.
	 */
	protected String sqlIntStringValueOfBoolean( boolean val ) {
		return String.valueOf( val ? 1 : 0);
	}

}
