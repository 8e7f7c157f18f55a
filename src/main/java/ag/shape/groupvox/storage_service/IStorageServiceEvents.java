/*
 * Callbacks that a session registers through StorageServiceParams; StorageService adds the
 * callback to all four engines. onStorageAvailable is fired by the service itself once the
 * database is open, on the opening thread, which is a new background thread for async opens.
 */
package ag.shape.groupvox.storage_service;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.service_base.IPTTBaseServiceEvents;

import java.util.List;

public interface IStorageServiceEvents extends IPTTBaseServiceEvents {

    void onStubDataGenerated(int generatedGroupsCount, int generatedMessagesCount);

    void onGroupsLoaded(GroupType groupType, List<Group> groups);

    void onMessagesLoaded(List<Message> messages);

    void onContactsLoaded(ContactType contactType, List<Contact> contacts);

    void onStorageAvailable();

    void onStorageError(Exception exceptionCauseOrNull);

}
