package ag.shape.groupvox.gate_service;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.service_base.IPTTBaseService;

import java.util.List;

/**
 * Gate (protocol) service
 */
public interface IGateService extends IPTTBaseService {
    /**
     * Logs out of current account
     */
    void logOut();

    /**
     * Unregisters user
     */
    void unreg();

    /**
     * @return true if connected to Gate, false otherwise
     */
    boolean isConnected();

    /**
     * Load PTT groups
     * @param forceUpdate - pass true if caches are old, otherwise false
     * @throws java.security.InvalidParameterException - if not in connected state (operations are not possible)
     */
    void loadPTTGroups(boolean forceUpdate);

    /**
     * Load FB groups
     * @param forceUpdate - pass true if caches are old, otherwise false
     * @throws java.security.InvalidParameterException - if not in connected state (operations are not possible)
     */
    void loadFBGroups(boolean forceUpdate);

    /**
     * Load PTT contacts
     * @param forceUpdate - pass true if caches are old, otherwise false
     * @throws java.security.InvalidParameterException - if not in connected state (operations are not possible)
     */
    void loadPTTContacts(boolean forceUpdate);

    /**
     * Create group and invite passed participants
     * @param group - new group to create
     * @param friendsToInvite - optional friends to invite (pass empty list if nobody to invite)
     * @throws java.security.InvalidParameterException - if not in connected state (operations are not possible)
     */
    void createGroup(Group group, List<Contact> friendsToInvite);

    /**
     * Create group from the passed FB group
     * @param fbGroupId - ID of the FB group to create
     * @throws java.security.InvalidParameterException - if not in connected state (operations are not possible)
     */
    void createGroupFromFB(String fbGroupId);

    /**
     * Close passed group
     * @param group - group to close
     * @throws java.security.InvalidParameterException - if not in connected state (operations are not possible)
     */
    void closeGroup(Group group);

    /**
     * Set topic for the passed group
     * @param group - group to update
     * @throws java.security.InvalidParameterException - if not in connected state (operations are not possible)
     */
    void setTopic(Group group);

    /**
     * Load history up to the passed timestamp
     * @param endTimestamp - timestamp to which history should be loaded
     * @param limit - messages count limit
     * @param group - group to load history from
     * @throws java.security.InvalidParameterException - if not in connected state (operations are not possible)
     */
    void loadHistoryPortion(long endTimestamp, short limit, Group group);

    /**
     * Send passed message
     * @param msg - message to send
     * @throws java.security.InvalidParameterException - if not in connected state (operations are not possible)
     */
    void sendMessage(Message msg);

    /**
     * Add passed participants to the passed group
     * @param group - group to add participants to
     * @param participants - participants to add
     * @throws java.security.InvalidParameterException - if not in connected state (operations are not possible)
     */
    void addParticipants(Group group, List<Contact> participants);

    /**
     * Load FB contacts of the specified group
     * @param group - group that contacts should be loaded for
     * @param offset - offset
     * @param limit - limit
     * @throws java.security.InvalidParameterException - if not in connected state (operations are not possible)
     */
    void getGroupFBContacts(Group group, int offset, int limit);

    /**
     * Instead of actually receiving command from gate, this method simulates it just as if it was,
     * so normal processing is performed. Use this ONLY for testing.
     * @param command - command to simulate
     */
    void simulateCommandFromGate(String command);
}
