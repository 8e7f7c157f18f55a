package ag.shape.groupvox.base.storage_service;

import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageType;
import ag.shape.groupvox.base.model.MessageVoiceStatus;
import ag.shape.groupvox.base.service_base.IPTTBaseService;
import ag.shape.groupvox.base.storage_service.settings.ISettings;

import java.util.Hashtable;
import java.util.List;

/**
 * As an IPTTBaseService, callers open a session before use and close it so the service can shut
 * down after its timeout. Methods returning a value answer on the calling thread. The void load
 * methods answer only through IStorageServiceEvents, so a listener must be in place before the
 * request. getTotalUnreadCounter depends on groups having been loaded first. loadMessages pages
 * backwards from firstMessageId using offset and limit. getUnsendMessages takes the group id as a
 * long, while every other method takes a String id, so callers convert it.
 */
public interface IStorageService extends IPTTBaseService {

	/**
	 * Load messages from local storage asynchronously by group ID. Loaded
	 * messages are sent to {@link IStorageServiceEvents#onMessagesLoaded(String, String, List)}.
	 * 
	 * @param groupId
	 * @param firstMessageId - first message to load from (return.datetime LESS THAN firstMessage.datetime) 
	 * @param offset
	 * @param limit
	 */
	public void loadMessages(String groupId, String firstMessageId, int offset, int limit);
	
	/**
	 * Add message synchronously
	 * 
	 * @param message
	 */
	public void addMessageSync(Message message);

	/**
	 * Add message asynchronously.
	 * 
	 * @param messageInfo - message object to add
	 */
	public void addMessage(Message messageInfo);
	
	/**
	 * Set voice status of specific message
	 * 
	 * @param messageId
	 * @param status
	 */
	public void setMessageVoiceStatus(String messageId, MessageVoiceStatus status);
	
	/**
	 * Update duration of specific message in storage
	 * 
	 * @param message
	 */
	public void updateMessageDuration(Message message);

	/**
	 * Load contacts of specific type by one request asynchronously
	 * 
	 * @param type
	 */
	public void loadContacts(ContactType type);

	/**
	 * Add/update, some contacts of specific type simultaneously
	 * 
	 * @param type
	 * @param contacts
	 */
	public void mergeContacts(ContactType type, List<Contact> contacts);
	
	/**
	 * Updates previously created contact with properly avatar url
	 * 
	 * @param contactId
	 * @param avatarUrl
	 */
	public void updateContactAvatar(String contactId, String avatarUrl);
	
	/**
	 * Add available contact to a storage
	 * 
	 * @param contact
	 */
	public void addContact(Contact contact);

	/**
	 * Remove contact from a storage
	 * 
	 * @param contact
	 */
	public void removeContact(Contact contact);

	/**
	 * Loads recent contacts of specific type asynchronously.
	 * <p>
	 * Returns to {@link IStorageServiceEvents#onRecentContactsLoaded(ContactType, List)} of handlers.
	 * 
	 * @param type - specify contact type
	 */
	public void loadRecentContacts(ContactType type);
	
	/**
	 * Fills contact info of recent contact(s) containing in a provided list.
	 * 
	 * @param recentContacts - contact(s) to fill for
	 */
	public void fillRecentContacts(List<Contact> recentContacts);

	/**
	 * Load groups of specific type asynchronously.
	 * <p>
	 * Loaded groups are sent to {@link IStorageServiceEvents#onGroupsLoaded(GroupType, List)}
	 * 
	 * @param type - group type or null for all groups of all types
	 */
	public void loadGroups(GroupType type);
	
	/**
	 * Update type of a group
	 * 
	 * @param group
	 */
	public void updateGroupType(Group group);
	
	/**
	 * Add group to a storage
	 * 
	 * @param group 
	 */
	public void addGroup(Group group);

	/**
	 * Add/update, some groups of specific type simultaneously
	 * 
	 * @param type
	 * @param groups
	 */
	public void mergeGroups(GroupType type, List<Group> groups);

	/**
	 * Remove group from a local storage 
	 * 
	 * @param group
	 */
	public void removeGroup(Group group);

	/**
	 * Looks for group in storage by id
	 * 
	 * @param id
	 * @return group with specified id
	 */
	public Group getGroup(String id);

	/**
	 * Update list of group participants in a local storage
	 * 
	 * @param group
	 */
	public void updateParticipants(Group group);
	
	/**
	 * Set read status on all messages in a specific group. Also resets unread count.
	 * @param groupId
	 */
	public void setMessagesReadStatus(String groupId);

	/**
	 * Set read status on all text-only messages in a specific group
	 * @param groupId - group ID
	 */
	public void setTextOnlyMessagesReadStatus(String groupId);

	/**
	 * Updates group 'lastmodified' in local database
	 * 
	 * @param groupId
	 * @param lastModified
	 */
	public void updateGroupLastModified(String groupId, long lastModified);

	/**
	 * Update topic for a group in storage
	 * 
	 * @param groupId
	 * @param topic
	 */
	public void updateGroupTopic(String groupId, String topic);
	
	/**
	 * Sets avatar URL for specific group in storage
	 * 
	 * @param groupId
	 * @param avatarUrl 
	 */
	public void updateGroupAvatar(String groupId, String avatarUrl);
	
	/**
	 * Sets the flag to mute or unmute specific group
	 *  
	 * @param groupId
	 * @param isMute
	 */
	public void updateGroupMuteFlag(String groupId, boolean isMute);

	/**
	 * Gets muted group ids list from Groups table
	 */
	public List<String> getMuteGroups();
	
	/**
	 * Update nick for a contact in storage
	 * 
	 * @param contactId
	 * @param nickname
	 */
	public void setContactNick(String contactId, String nickname);
	
	/**
	 * Adds specified contacts in (local) database
	 * 
	 * @param contactInfos
	 */
	public void updateContacts(Hashtable<String, String> contactInfos);
	
	/**
	 * Generates a lot of test groups and messages into local storage
	 */
	public void generateALotOfGroupsAndMessages();

	/**
	 * Loads unread counter for a group (if exists)
	 * 
	 * @param groupId
	 */
	public void loadGroupUnreadCounter(String groupId);
	
	/**
	 * Calculates total unread counter for all available opened groups.
	 * <p>
	 * Must be called after groups are already loaded.
	 */
	public int getTotalUnreadCounter();
	
	/**
	 * Gets current profile record
	 * 
	 * @return own contact record
	 */
	public Contact getMyself();
	
	/**
	 * Clears all data in storage service, including Settings, contacts table and groups table with messages 
	 */
	public void cleanAllData();
	
	/**
	 * Gets accesses to SharedPreferences settings of this application
	 * 
	 * @return settings
	 */
	public ISettings getSettings();

	/**
	 * Updates message download status.
	 * 
	 * @param message
	 */
	public void setMessageDownloadedStatus(Message message);

	/***
	 * Sets specific message read flag
	 * @param ptt_id - ID of a message
	 */
	public void setMessageReadStatus(String ptt_id);

	/**
	 * Checks whether message by its id exists in current active storage
	 * 
	 * @param messageId - message id
	 * @return - true if message is contained in a storage
	 */
	public boolean isMessageExist(String messageId);

	/**
	 * Returns count of messages in a group with specified groupId.
	 * <p>
	 * Synchronous operation.
	 * 
	 * @param groupId
	 * @return count of messages
	 */
	public int getMessagesCountForGroup(String groupId);
	
	/**
	 * Tells whether local storage contains any group data. This call does not return count of groups. For this
	 *  purpose {@link #getGroupsCount(GroupType)} is used. 
	 * 
	 * @return true if storage contains data
	 */
	public boolean hasStorageData();
	
	/**
	 * Looks for a contact in storage
	 * 
	 * @param contactId
	 * @return record for specified contact id if contains 
	 */
	public Contact getContact(String contactId);

	/**
	 * Returns count of groups of specified type in a storage 
	 * 
	 * @param type
	 * @return count of groups
	 */
	public int getGroupsCount(GroupType type);
	
	/**
	 * Returns group with single specified user
	 * @param login - login of user to get
	 * @param user
	 * @return group
	 */
	public Group getGroupWithSingleParticipant(String login, String user);

	/**
	 * Marks specific message as Send in a storage.
	 * 
	 * @param ptt_id - ID of a message
	 */
	public void setMessageSendStatus(String ptt_id);

	/**
	 * Finds unsend messages with a specified type
	 * 
	 * @param type - specify messages type to find
	 * @param groupId
	 * @return unsend messages
	 */
	public List<Message> getUnsendMessages(MessageType type, long groupId);
	
	/**
	 * Indicates whether all conditions are satisfied to make 'post wall message on play' event. 
	 * 
	 * @return Logical result of satisfaction of conditions: true if success, in other case always false. 
	 */
	public boolean isSatisfyConditionsToMakePRWallPost();

}
