/*
 * Defines the persistence API for messages, contacts and groups that StorageService implements and
 * hands out through StorageServiceBinder. In that implementation, every void method except
 * cleanAllData only queues its work on one storage thread, while methods that return a value query
 * the database directly on the caller's thread. A session must be opened first, because the
 * database, settings and executor exist only between an open and a close.
 */
package ag.shape.groupvox.storage_service;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.model.MessageVoiceStatus;
import ag.shape.groupvox.service_base.IPTTBaseService;
import ag.shape.groupvox.storage_service.settings.ISettings;

import java.util.List;

public interface IStorageService extends IPTTBaseService{

    // per message
    void loadMessages(String groupId);

    void addMessage(Message msg);

    void addMessages(List<Message> msgs);

    void setMessageSendStatus(String id);

    void setMessageDownloadedStatus(Message msg);

    void setMessageReadStatus(String messageId);

    void setMessagesReadStatus(String groupId);

    void setTextOnlyMessagesReadStatus(String groupId);

    void setMessageVoiceStatus(String id, MessageVoiceStatus voiceStatus);

    void updateMessageDuration(Message msg);

    // per contact
    void addContact(Contact contact);

    void setContactNick(String id, String nick);

    void removeContact(Contact contact);

    void mergeContacts(ContactType contactType, List<Contact> contacts);

    Contact getContact(String id);

    void updateContactAvatar(String id, String hash);

    void clearContacts(ContactType contactType);

    // per group
    void loadGroups(GroupType groupsType);

    void addGroup(Group group);

    void removeGroup(Group group);

    void mergeGroups(GroupType groupsType, List<Group> groups);

    Group getGroup(String id);

    Group getGroupWithSingleParticipant(String participantId, String topic);

    void updateParticipants(Group group);

    void updateGroupType(Group group);

    void updateGroupTopic(String id, String topic);

    void updateGroupAvatar(String id, String hash);

    void updateGroupLastModified(String id, long lastModified);

    // other
    void cleanAllData();

    /**
     * Returns null when no session is open, because the settings object is created with the
     * database and dropped when it closes.
     */
    ISettings getSettings();

    void loadContacts(ContactType contactType);

    int getTotalUnreadCounter();

    boolean isMessageExist(String id);

    List<Message> getUnsendMessages(MessageType msgType, long createdAfter);

    void generateALotOfGroupsAndMessages();

    Contact getMyself();

    Contact getSystem();

    int getGroupsCount(GroupType groupType);

    int getContactsCount(ContactType contactType);

    int getMessagesCountForGroup(Group group);

    /**
     * Checks only that the database file exists, so it needs no open session.
     */
    boolean hasStorageData();

}
