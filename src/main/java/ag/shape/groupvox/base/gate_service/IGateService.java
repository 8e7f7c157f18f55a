/*
 * Declares the operations clients call on the gate service: login state, group and contact list
 * requests, group creation and history, push settings, messaging, participants, avatars and a
 * command simulator. Request methods return nothing; IGateServiceEvents declares matching
 * notifications such as onGroupListChanged and onHistoryLoaded. GateService implements it and,
 * apart from isConnected and isAuthorized, throws if no session is open.
 */
package ag.shape.groupvox.base.gate_service;

import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.service_base.IPTTBaseService;

import java.util.List;

public interface IGateService extends IPTTBaseService
{


	//--- Authorization and Lists -----------------------
	public void logOut();
	public void unreg();
	public boolean isConnected();
	public boolean isAuthorized();
	public void requestGroups(GroupType type, boolean forceUpdate);
	public void requestPTTContacts(boolean forceUpdate);
	public void requestAllNativeContacts(boolean forceUpdate);
	public void requestRecentContacts();
	
	//--- Create and Load Group -------------------------
	public void createGroup(Group group, List<Contact> friendsToInvite);
	public void createGroupFromNative(String nativeGroupId);
	public void closeGroup(Group group);
	public void setTopic(Group group);
	/**
	 * GateService rejects a null group and passes endTimestamp and limit through unchanged.
	 */
	public void loadHistoryPortion(long endTimestamp, short limit, Group group);
	
	//--- Service ---------------------------------------
	public void sendPushToken(String pushToken);
	public void sendMuteGroupsList(List<String> groupIds);
	public void sendPushOnlyFirstMessage(boolean firstOnly);

	//--- Messages --------------------------------------
	public void sendMessage(Message msg);

	//--- Participants ---------------------------------------
	public void addParticipants(Group group, List<Contact> participants);
	/**
	 * offset and limit are not range-checked by GateService.
	 */
	public void requestGroupNativeParticipants(Group group, int offset, int limit);

	//--- Get Avatar ---------------------------------------
	public void requestContactAvatar(String contactId);
	
	//--- Simulates a command received from the gate ---
	public void simulateCommandFromGate(String commandStr);
}
