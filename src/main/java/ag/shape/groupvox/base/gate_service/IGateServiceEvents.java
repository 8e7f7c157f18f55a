/*
 * Callback interface that GateService passes to its transport with addCallback when a session
 * opens and removes with releaseCallback when the session closes. It covers connection progress,
 * operation status, list and group changes, loaded history and native contacts, incoming messages,
 * message status and avatar updates.
 */
package ag.shape.groupvox.base.gate_service;

import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageVoiceStatus;

import java.util.List;

public interface IGateServiceEvents
{
	// --- Transport connection events
	public void gateConnecting();
	public void gateConnectionSucceeded();
	/**
	 * The reason arrives as a raw byte code whose meaning this interface does not define.
	 */
	public void gateConnectionFailed(byte reasonCode);

	// --- Operation status events
	public void operationFinished();
	public void operationInProgress();
	public void alert(String string);

	// --- Authorization and Init lists ------------------
	public void goTo(String string);
	public void unregAckReceive();
	public void onContactListChanged(ContactType type);
	public void onGroupListChanged(GroupType type);
	public void onRecentContactsChanged(ContactType type, List<Contact> recentContacts);
	
	// --- Create and Sync Group -------------------------
	public void onGroupCreated(Group grp);
	public void groupTopicChanged(Group group);
	public void groupContactsUpdated(Group group);
	public void onNativeContactsLoaded(List<Contact> list);
	public void onHistoryLoaded(String dlgId, List<Message> messages);
	
	// --- Message ---------------------------------------
	public void onMessage(Message msg);
	/**
	 * Message status and avatar events identify their target by string id rather than by passing
	 * the model object.
	 */
	public void messageSendStatusChanged(String msgId);
	public void messageVoiceStatusChanged(String msgId, MessageVoiceStatus voiceStatus);

	// --- Get Avatar ---------------------------------------
	public void contactAvatarUpdated(String dlgId, String avatarPath);
	public void groupAvatarUpdated(String dlgId, String avatarPath);

}
