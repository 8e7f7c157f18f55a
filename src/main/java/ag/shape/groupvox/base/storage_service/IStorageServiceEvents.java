package ag.shape.groupvox.base.storage_service;

import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.service_base.IPTTBaseServiceEvents;

import java.util.List;

/**
 * Results of the asynchronous IStorageService requests arrive here: loadMessages goes to
 * onMessagesLoaded, loadGroups to onGroupsLoaded, and loadRecentContacts to
 * onRecentContactsLoaded. Since it extends IPTTBaseServiceEvents, the same listener can be passed
 * to closeServiceSession.
 */
public interface IStorageServiceEvents extends IPTTBaseServiceEvents {

	/**
	 * Called when storage is available. Does not produce notifications about start and finish
	 * of every operation with storage. Instead it notifies when storage has became available.
	 */
	public void onStorageAvailable();
	
	/**
	 * Notifies about error that occurred during operation with storage
	 * 
	 * @param e
	 */
	public void onStorageError(Exception e);
	
	/**
	 * Called when storage operation has started (if any)
	 */
	public void storageOperationInProgress();
	
	/**
	 * Called when storage operation has finished (if any)
	 */
	public void storageOperationFinished();

	/**
	 * Contains all messages loaded from storage from previous request.
	 * 
	 * @param groupId - group for which messages were requested
	 * @param lastMessageId - previous message id (may be empty)
	 * @param list - messages loaded from storage
	 */
	public void onMessagesLoaded(String groupId, String lastMessageId, List<Message> list);
	
	/**
	 * Contains groups of some type loaded from storage
	 * 
	 * @param type
	 * @param groups - groups list in storage
	 */
	public void onGroupsLoaded(GroupType type, List<Group> groups);

	/**
	 * Contains contacts loaded from storage
	 * 
	 * @param type
	 * @param contacts
	 */
	public void onContactsLoaded(ContactType type, List<Contact> contacts);

	/**
	 * Notifies that receiving of recent contacts is completed
	 * 
	 * @param type - type of 'recent' contacts which is passed to IStorageService.loadRecentContacts(ContactType type)
	 * @param recentContacts - loaded recent contacts
	 */
	public void onRecentContactsLoaded(ContactType type, List<Contact> recentContacts);

	/**
	 * Called with the requested unread counter for specific group
	 * 
	 * @param groupId - count for this
	 * @param unreadCounter - loaded unread counter
	 */
	public void onGroupUnreadCounterLoaded(String groupId, int unreadCounter);
	
	/**
	 * Fired when test data has been generated into local storage
	 * 
	 * @param groupsCount
	 * @param messagesCount
	 */
	public void onStubDataGenerated(int groupsCount, int messagesCount);
	
}
