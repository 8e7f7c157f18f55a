package ag.shape.groupvox.gate_service;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageVoiceStatus;

import java.util.List;

/**
 * Receivers are registered through GateServiceParams.gateCallback when a GateService session
 * opens, and released by closeServiceSession(). One instance receives every event type, so an
 * implementation must handle all of them. gateConnectionFailed passes its reason as a raw byte.
 * Message status events carry only the message id, so receivers look up the message themselves.
 */
public interface IGateServiceEvents {
    /**
     * Server response for unregister command comes
     */
    void unregAckReceive();

    /**
     * Current operation error
     * @param message - error message
     */
    void alert(String message);

    /**
     * Current operation in progress
     */
    void operationInProgress();

    /**
     * Current operation completed
     */
    void operationFinished();

    /**
     * PTT connection to Gate succeeded
     */
    void gateConnectionSucceeded();

    /**
     * PTT connection to Gate in progress
     */
    void gateConnecting();

    /**
     * PTT connection to Gate failed
     * @param reason - failure reason
     */
    void gateConnectionFailed(byte reason);

    /**
     * Callback handler for messages
     * @param message - new message received
     */
    void onMessage(Message message);

    /**
     * Callback handler for history portion load
     * @param messages - history portion
     */
    void onHistoryLoaded(List<Message> messages);

    /**
     * Callback handler for group FB contacts load
     *
     * @param contacts - new contact portion or FB contacts
     */
    void onFBContactsLoaded(List<Contact> contacts);

    /**
     * Some group list changed
     * @param groupType - group list changed
     */
    void onGroupListChanged(GroupType groupType);

    /**
     * Some contact list changed
     * @param contactType - contact list changed
     */
    void onContactListChanged(ContactType contactType);

    /**
     * Notify about group successfully created
     * @param group - created group reference that stores the new settings
     */
    void onGroupCreated(Group group);

    /**
     * Notify about group avatar successfully changed
     * @param groupId - group id
     * @param avatarPath - new avatar path
     */
    void groupAvatarUpdated(String groupId, String avatarPath);

    /**
     * Notify about contact avatar successfully changed
     * @param contactId - contact id
     * @param avatarPath - new avatar path
     */
    void contactAvatarUpdated(String contactId, String avatarPath);

    /**
     * Notify about group topic successfully changed
     * @param group - updated group with new settings
     */
    void groupTopicChanged(Group group);

    /**
     * Called after group contacts have been updated
     * @param group - updated group with new settings
     */
    void groupContactsUpdated(Group group);

    /**
     * Notify about message sent successfully or not sent
     * @param messageId - message id
     */
    void messageSendStatusChanged(String messageId);

    /**
     * Notify about sound status got changed for outgoing message
     * @param messageId - message id
     * @param voiceStatus - new voice message status
     */
    void messageVoiceStatusChanged(String messageId, MessageVoiceStatus voiceStatus);
}
