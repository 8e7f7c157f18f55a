/*
 * Keeps the client's session with the gate and turns each gate command into storage changes,
 * settings updates and events inherited from TransportManagerBase. connect2Gate, or a
 * false-to-true connectivity change while the gate is wanted, builds a Poster through
 * updateConnection and calls startGateSession, which sends a register request when no instance id
 * is stored and an Id request otherwise. Replies reach onCommand, which dispatches by command
 * name: Id with "inst" triggers logon, Id with "sid" sends login and device options, and Auth
 * marks the manager connected. Streamed Cle and Group commands are buffered in fields until an end
 * flag or a GroupHash command flushes them, so those commands must arrive in that order.
 */
package ag.shape.groupvox.gate_service.transport;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.IConnectivityEvents;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.gate_service.net.AvatarDownloader;
import ag.shape.groupvox.gate_service.net.HistoryDownloader;
import ag.shape.groupvox.gate_service.net.Poster;
import ag.shape.groupvox.gate_service.net.URLProvider;
import ag.shape.groupvox.gate_service.net.protocol.ExtOptsParser;
import ag.shape.groupvox.gate_service.net.protocol.ProtocolCommand;
import ag.shape.groupvox.gate_service.net.protocol.ProtocolCommandFormatter;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageDirection;
import ag.shape.groupvox.model.MessageFactory;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.model.MessageVoiceStatus;
import ag.shape.groupvox.push_service.GCMHelper;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.LangUtils;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.NotificationCenter;
import ag.shape.groupvox.utils.URLHelper;
import ag.shape.groupvox.utils.Utils;
import ag.shape.groupvox.visual.base.PTTBaseActivity;
import ag.shape.groupvox.visual.components.SafeToast;

import android.text.format.DateUtils;
import android.util.Base64;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

/**
 * Gets gate commands through onCommand, the ICommandHandler callback, and connectivity changes
 * through IConnectivityEvents. The request methods only format a command and hand it to the
 * current Poster. The process methods react to what the gate sends back.
 */
public class TransportManager extends TransportManagerBase implements ICommandHandler, IConnectivityEvents {

    // field of synchronization: mConnectivityAvailable, it's updated in onConnectivityChanged
    // method, but used in 'if' statement in connect2Gate
    private boolean mConnectivityAvailable = false;
    
    /**
     * Null while no transport runs. updateConnection and redirect(String) replace it, and
     * disconnect and stopTransport clear it. While it is null, sendSafeRequest logs each command
     * and drops it.
     */
    private Poster mPoster = null;
    /**
     * Created once with this instance and passed to every Poster built here, so a replaced poster
     * reports to the same handler.
     */
    private GateListener mGateListener = new GateListener(this);
    private ProtocolCommandFormatter mProtocolFormatter = new ProtocolCommandFormatter();
    /**
     * Replaced together with mSettings in setStorage, so the settings always belong to the current
     * storage.
     */
    private IStorageService mStorage;
    private ISettings mSettings;
    
    private AvatarDownloader mAvatarDownloader = new AvatarDownloader();
    private HistoryDownloader mHistoryDownloader = new HistoryDownloader();
    
    /**
     * Groups from Group commands of the stream in progress. storeGroups merges them, and
     * processGroupHash empties the list whether or not a merge happened.
     */
    private List<Group> mGroupsToSave = new ArrayList<Group>();
    /**
     * Contacts from Cle commands, held until a Cle command carries the end flag.
     */
    private List<Contact> mContactsToSave = new ArrayList<Contact>();
    /**
     * Set by a Group command with the end flag for its type, then read and reset by the next
     * GroupHash of that type. A GroupHash with no end flag before it never merges.
     */
    private boolean mPTTGroupEnd = false, mFBGroupEnd = false;
    /**
     * PTT groups whose participant list has been requested. processChatActionJoinPTT removes each
     * group as its Chat join arrives and reports the operation finished once the list is empty.
     */
    private List<Group> mGroupsToLoadContacts = new ArrayList<Group>();
    /**
     * True only after an Auth command. connect2Gate, disconnect (when a poster exists), onError
     * and processErr set it back to false.
     */
    private boolean mConnected;
    /**
     * Set on the first EXTERNAL_ERROR fail and never reset here, so that toast shows at most once
     * per manager.
     */
    private boolean mExternalErrorToastShown;
    // Set when a screen's session asks for the gate (connect2Gate), cleared by disconnect and unreg.
    private boolean mGateWanted;

    /**
     * Storage is required, because setStorage dereferences it. The constructor seeds the
     * connectivity flag from the app's current state before registering as a listener, so the
     * first reported change is compared with a real value.
     */
    public TransportManager(IStorageService storage) {
        if(storage == null)
            throw new InvalidParameterException("storage is null");
        setStorage(storage);
        
        mConnectivityAvailable = PTTApp.getInstance().isConnectivityAvailable();
        PTTApp.getInstance().addConnectivityListener(this);
        // Asks the app to report connectivity status to the listener registered on the line above.
        PTTApp.getInstance().requestConnectivityStatus(); 
    }

    /**
     * Has no null check of its own; only the constructor rejects a null storage.
     */
    public void setStorage(IStorageService storage) {
        mStorage = storage;
        mSettings = storage.getSettings();
    }
    
    /**
     * Only a false-to-true transition builds a new poster. It starts a new session on it only
     * while a screen's session wants the gate and an access token is stored. Repeated true events
     * do nothing, and losing connectivity does not stop the current poster.
     */
    @Override
    public synchronized void onConnectivityChanged(boolean isConnected) {
    	Logger.d(getClass().getSimpleName() + ".onConnectivityChanged(), connected: " + isConnected);
    	boolean oldConnectivityState = mConnectivityAvailable;
    	mConnectivityAvailable = isConnected;
    	if (!oldConnectivityState && mConnectivityAvailable) {
    		updateConnection();
    		// doProcessInvalidFBToken empties the token, so after it runs a regained connection
    		// only builds the poster and sends no register or logon request until a token is
    		// stored again.
    		if (mGateWanted && StringUtils.isNotEmpty(mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN))) {
    			startGateSession();
    		}
    	}
    }
    
    /**
     * Connect to gate brute force, do not wait for connectivity event
     */
    public synchronized void connect2Gate() {
        // Synchronized together with onConnectivityChanged, so the connectivity check and the
        // poster replacement cannot interleave with a connectivity event.
        Logger.d("TransportManager > connect2Gate");
        // Set before the connectivity check, so a call made while offline still starts the session
        // when onConnectivityChanged later sees connectivity return.
        mGateWanted = true;
        
        // Cleared up front, so isConnected reports false until the new session's Auth arrives.
        mConnected = false;
        
        if (!mConnectivityAvailable) {
        	Logger.d("Connectivity not available, don't execute connect2Gate");
        	return;
        }
        
        // Always replaces the poster, even one that already runs, so each call starts on a fresh
        // transport.
        updateConnection();
        // It sends register or logon request
        startGateSession();
    }
    
    /**
     * do not wait for connectivity event
     */
    public void disconnect() {
        // Not synchronized, unlike connect2Gate. It stops the poster without waiting for its
        // queue, and it clears mConnected only when a poster existed.
        Logger.d("TransportManager > disconnect");
        mGateWanted = false;
        if(mPoster != null) {
            mPoster.stopPoster(false);
            mPoster = null;
            mConnected = false;
        }
    }

    /**
     * Aborts any old poster rather than stopping it, then starts a new one on the default address.
     * Called by onConnectivityChanged, connect2Gate and startGateSession.
     */
    private void updateConnection() {
        Logger.d("TransportManager > updateConnection");
        if(mPoster != null) {
            mPoster.abort();
            mPoster = null;
        }
        mPoster = new Poster(mSettings, mGateListener);
        mPoster.posterStart();
    }

    @Override
    public void redirect() {
        // Restarts the transport on the address URLProvider gives for the current settings.
        redirect(URLProvider.getConnectAddress(mSettings));
    }

    @Override
    public void onError(byte code) {
        fireConnecting(); //dirty hack to show connecting progress
        mConnected = false;
    }
    
    /**
     * Logon to server or send register request
     */
    private void startGateSession() {
        // Builds a poster when none exists, so callers such as processErr can restart the session
        // after stopTransport or disconnect.
        if (mPoster == null) {
            updateConnection();
        }
        
        Logger.d("Start Gate Session");
        
        String instID = mSettings.getStringProperty(StringSettingKeys.INST_ID);
        // With no stored instance id the client registers first. processErr empties INST_ID on
        // LOGIN_NOT_ALLOWED_ERROR, so the next session start registers again instead of logging
        // on.
        if (StringUtils.isEmpty(instID)) {
            String imei = mSettings.getStringProperty(StringSettingKeys.IMEI);
            boolean redirected = mSettings.getBooleanProperty(BooleanSettingKeys.WAS_REDIRECTED);

            sendSafeRequest(mProtocolFormatter.getRegisterRequest(Locale.getDefault(), imei, redirected));
        } else {
            logonToServer();
        }
    }
    
    public void redirect(String address) {
        // Stops the current poster without waiting for its queue, then builds a poster bound to
        // the given address and starts a session on it.
        stopTransport(false);

        // start again
        mPoster = new Poster(mSettings, mGateListener, address);
        mPoster.posterStart();
        startGateSession();
        // Written after startGateSession has already read WAS_REDIRECTED, so the flag takes effect
        // in later register and Id requests.
        mSettings.setBooleanProperty(BooleanSettingKeys.WAS_REDIRECTED, true);
    }


    
    
    /**
     * If something has to be forse stoped
     * @param waitForQueue - if queue of command has to be proessd fully
     */
    public void stopTransport(boolean waitForQueue) {
        // Uses the same monitor as the synchronized methods, so clearing the poster cannot overlap
        // connect2Gate or onConnectivityChanged. It leaves mConnected and mGateWanted as they are.
        Logger.d("Stop transport(waitForQueue=" + waitForQueue + ");");
        synchronized (this) {
            if (mPoster != null) {
                mPoster.stopPoster(waitForQueue);
                mPoster = null;
            }
        }
    }
    
    /**
     * With reload the request carries an empty hash in place of the stored PTT groups hash.
     * Replies come as Group commands followed by GroupHash, and the in-progress event fired here
     * is closed by processGroupHash, storeGroups or processChatActionJoinPTT.
     */
    public void loadPTTGroups(boolean reload) {
        String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
        
        String hash = mSettings.getStringProperty(StringSettingKeys.PTT_GROUPS_HASH);
        sendSafeRequest(mProtocolFormatter.getGroupsRequest(lgn, GroupType.PTT, reload ? "" : hash));
        
        fireOperationInProgress(); 
    }

    /**
     * Same as loadPTTGroups, but uses the Facebook groups hash and GroupType.FACEBOOK.
     */
    public void loadFBGroups(boolean reload) {
        String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
        
        String hash = mSettings.getStringProperty(StringSettingKeys.FB_GROUPS_HASH);
        sendSafeRequest(mProtocolFormatter.getGroupsRequest(lgn, GroupType.FACEBOOK, reload ? "" : hash));
        
        fireOperationInProgress();          
    }

    /**
     * Replies come as Cle commands, plus CleHash, handled by processCle and processCleHash. Unlike
     * the group loaders, it fires no in-progress event.
     */
    public void loadPTTContacts(boolean reload) {
        String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
        String hash = mSettings.getStringProperty(StringSettingKeys.PTT_CONTACTS_HASH);
        sendSafeRequest(mProtocolFormatter.getContactsRequest(lgn, true, reload ? "" : hash));        
    }

    /**
     * Builds a history download URL from the poster's base host, port 80, the account id, a time
     * window from 0 to endTimestamp in gate time, the access token and count as the item limit,
     * ordered by time descending. It returns early and fires nothing when the poster, host, login
     * or token is missing.
     */
    public void loadHistoryPortion(long endTimestamp, short count, Group group) {
        
        if (mPoster == null) {
            Logger.e("TransportManager loadHistoryPortion mPoster null");
            return;
        }
        String host = mPoster.getBaseUrl();
        
        if (StringUtils.isEmpty(host)) {
            Logger.e("TransportManager loadHistoryPortion host null");
            return;
        }
        // Keeps only the part before the first colon; for a base URL such as host:8080 only host
        // is used, and the port is then fixed at 80.
        if(host.indexOf(':') >= 0)
        {
            host = host.substring(0, host.indexOf(':'));
        }
        
        String port = "80";
        String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
        
        if (StringUtils.isEmpty(lgn)) {
            Logger.e("TransportManager loadHistoryPortion login null");
            return;
        }
        
        String beginTimestamp = "0";

        // The gate compares in its own time, so the client-local time gets the gate diff back.
        String ts = String.valueOf(endTimestamp + mSettings.getLongProperty(LongSettingKeys.LAST_GATE_DIFF));
        String acsToken = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN);
        
        if (StringUtils.isEmpty(acsToken)) {
            Logger.e("TransportManager loadHistoryPortion accessToken null");
            return;
        }

        String dlgID = group.getId();
        String maxItems = String.valueOf(count);
        
        String order = "time";
        String orderMode = "desc";
        
        // Fired only after every check has passed, so an early return leaves no operation marked
        // as in progress.
        fireOperationInProgress();
        
        String url = mHistoryDownloader.formatHistoryURL(host, port, lgn, beginTimestamp, ts, dlgID, acsToken, maxItems, order, orderMode);
    	mHistoryDownloader.download(url, new HistoryHandler(mStorage, this));       
    }
    
    /**
     * Needs an established session on a live poster, otherwise the message is silently skipped.
     * After Auth, sendPendingTextMessages sends again the unsent text messages that storage
     * returns for the last hour.
     */
    public void sendMessage(Message msg) {
    	String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
    	if (mPoster == null || (!mPoster.isSessionEstablished())) {
    	    Logger.d("no gate session. message skipped, would be send later");
    	    return;
    	}
    	sendSafeRequest(mProtocolFormatter.getSendMessageRequest(lgn, msg));    	
    }

    public void createGroup(Group group, List<Contact> participants) {
        String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
        sendSafeRequest(mProtocolFormatter.getCreateGroupRequest(lgn, group, participants));
    }
    
    public void createGroupFromFB(String groupId) {
        String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
        sendSafeRequest(mProtocolFormatter.getCreateGroupFromFBRequest(lgn, groupId));
    }
    
    public void closeGroup(Group group) {
        String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
        sendSafeRequest(mProtocolFormatter.getCloseGroupRequest(lgn, group));        
    }
    
    public void setTopic(Group group) {
        String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
        sendSafeRequest(mProtocolFormatter.getSetTopicRequest(lgn, group));         
    }
    
    public void addParticipants(Group group, List<Contact> newParticipants) {
        String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
        sendSafeRequest(mProtocolFormatter.getAddParticipantsRequest(lgn, group, newParticipants));        
    }    
    
    /**
     * Asks for one page of a group's Facebook members, starting at from with at most count items.
     * The reply is a Chat join of type fb, and processChatActionJoinFB fires the matching
     * operation-finished event.
     */
    public void loadGroupFBContacts(Group group, int from, int count) {
        String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
        sendSafeRequest(mProtocolFormatter.getGroupContactsRequest(lgn, group.getId(), false, "", from, count));
        fireOperationInProgress();
    }
    
    public void logOut() {
        String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
        sendSafeRequest(mProtocolFormatter.getLogoutRequest(lgn));            
    }
    
    /**
     * Clears mGateWanted before sending, so a regained connection does not start a new session.
     * The poster stays up until processUnregAck matches this account and calls disconnect.
     */
    public void unreg() {
        mGateWanted = false;
        String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
        sendSafeRequest(mProtocolFormatter.getUnregRequest(lgn));        
    }
    
    
    
    /* ********************** SERVER COMMUNICATION METHODS ********************** */


    /**
     *  Determine if terminal is already connected to server.
     *  
     * @return - logon status
     */
    public boolean isConnected() {
        // Reflects only Auth and the resets listed on mConnected; the poster's own session state
        // is not consulted.
        return mConnected;
    }
    
    /**
     * Send authentication command to server.
     */
    private void logonToServer () {
    	 
        // Sends an Id request with the stored instance id. The gate's Id reply with a session id
        // continues the flow in processId.
        String instId = mSettings.getStringProperty(StringSettingKeys.INST_ID);
        String imei = mSettings.getStringProperty(StringSettingKeys.IMEI);
        boolean wasRediredcted = mSettings.getBooleanProperty(BooleanSettingKeys.WAS_REDIRECTED);
        String cmd = mProtocolFormatter.getIdRequest(instId, imei, wasRediredcted);
        sendSafeRequest(cmd);    	
    }
    
    /**
     * Sends cmd or skip
     * @param cmd - String command to encode
     */
    private void sendSafeRequest(String cmd) {
        // Every failure of sendRequest is logged and swallowed, so callers never learn whether a
        // command went out.
        try {
			if (mPoster != null) {
			    mPoster.sendRequest(cmd);
			} else {
			    Logger.e("poster is null or not in session state! Probably we are not connected to gate, can't send cmd: " + cmd);
			}
		} catch (Exception e) {
			Logger.e("error in sendSafeRequest()", e);
		}    	
    }
    
    /**
     * Send information about device state 
     */
    private void sendModeOpts()
    {
        // Sends the push token Base64-encoded together with the default locale, then warns the
        // user when the encoded token is empty.
        String pushToken = mSettings.getStringProperty(StringSettingKeys.PUSH_TOKEN);
 
        // try to push token to base64 string
        String pushTokenBase64 = Base64.encodeToString(pushToken.getBytes(), Base64.NO_WRAP);
        
        sendSafeRequest(mProtocolFormatter.getModeOptsRequest(pushTokenBase64, Locale.getDefault()));
        
        if (StringUtils.isEmpty(pushTokenBase64)) {
            String pushNotAvailableAlert;
            
            // The user can suppress this alert through DO_NOT_SHOW_PUSH_NOT_AVAILABLE_ALERT.
            if(!mSettings.getBooleanProperty(BooleanSettingKeys.DO_NOT_SHOW_PUSH_NOT_AVAILABLE_ALERT)) {
                try {
                    // A normal return selects the "not available right now" text; any Throwable
                    // from the check selects the "not available at all" text.
                    GCMHelper.checkIsGCMServiceAvailable(PTTApp.getInstance());
                    pushNotAvailableAlert = PTTApp.getInstance().getString(R.string.push_not_available_right_now);
                } catch (Throwable e2) {
                    pushNotAvailableAlert = PTTApp.getInstance().getString(R.string.push_not_available_at_all_on_this_device);
                }
                
                // Shows the alert on the foreground activity when there is one, otherwise falls
                // back to a toast that can be shown from any thread.
                PTTBaseActivity activeActivity = PTTApp.getInstance().getActiveActivity();
                if(activeActivity != null) {
                    activeActivity.showPushNotAvailableAlert(pushNotAvailableAlert);
                } else {
                    SafeToast.showToastAnyThread(pushNotAvailableAlert);
                }
            }
            return;
        }
    }
    
    /**
     * Send avatar size to server.
     */
    private void sendAvatarOpts(){        
        // Sends a square size, PTTConstants.AVATAR_W_H for both width and height.
        sendSafeRequest(mProtocolFormatter.getAvatarOptsRequest(PTTConstants.AVATAR_W_H, PTTConstants.AVATAR_W_H, true));
    }    
    
    /**
     * Runs the storage query on its own thread. The cutoff is one hour before now, and each
     * message goes through sendMessage, which skips it if no session is established at that
     * moment.
     */
    private void sendPendingTextMessages() {
        new Thread("sendPendingTextMessages") {
            @Override
            public void run() {
                List<Message> unsentMessages = mStorage.getUnsendMessages(MessageType.TEXT, System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS);
                Logger.v("unsent text messages: " + unsentMessages.size());
                for(Message msg : unsentMessages) {
                    sendMessage(msg);
                }
            }
        }.start();
    }
    
    private void processJoin(ProtocolCommand cmd){}
    
    private void processBye(ProtocolCommand cmd) throws Exception {}
    /**
     * Stores gate time minus local time. Example: gate 10000 and local 9400 give a diff of 600,
     * which convertGateTimeToClient subtracts and loadHistoryPortion adds. A value that does not
     * parse keeps the previous diff.
     */
    private void processSrvInfo(ProtocolCommand parsedCmd) {
        String timeUTC = parsedCmd.getTimeUTC();
        try {
        	long ltime = Long.parseLong(timeUTC);
        	long delta = ltime - System.currentTimeMillis();
            mSettings.setLongProperty(LongSettingKeys.LAST_GATE_DIFF, delta);
            Logger.i("GATE UTC time: " + ltime + ",  diff: " + delta + "ms");
        }
        catch(Exception e) {
            Logger.w("Can't parse timeUTC from GATE: " + timeUTC);
        } 
    }
    
    private void processDlgSync(ProtocolCommand cmd){
        

    }
    
    /** Unused commands */
    private void processUserInfo(ProtocolCommand cmd) {}
    

    
    /**
     * Dispatches on the action parameter: join, setTopic or leave, ignoring any other action. The
     * gate time is converted to client time once, and localGroup is null when the group is not
     * stored.
     */
    private void processChat(ProtocolCommand parsedCmd) {
    	String action = parsedCmd.getStringParam("action");
        String groupId = parsedCmd.getStringParam("dlgid");
        long cmdTime = convertGateTimeToClient(parsedCmd.getTime());
        Group localGroup = mStorage.getGroup(groupId);
        if("join".equals(action)) {
            processChatActionJoin(parsedCmd, groupId, cmdTime, localGroup);
        } else if("setTopic".equals(action)) {
            processChatSetTopic(parsedCmd, groupId, localGroup);
        } else if("leave".equals(action)) {
            processChatActionLeave(parsedCmd, groupId, cmdTime, localGroup);
        }
    }

    /**
     * Acts only on a known group and a command with actorId. The removal depends on Contact.equals
     * matching the stored participant to a contact built from actorId and the extracted nick.
     */
    private void processChatActionLeave(ProtocolCommand parsedCmd, String groupId,
            long cmdTime, Group localGroup) {
        // one participant left the chat, message received because user (me)
        // belongs to this chat
        if(localGroup != null && parsedCmd.hasParam("actorId")) {
            
            String removedUserNick = extractActorNick(parsedCmd);
            List<Contact> oldParticipants = localGroup.getParticipants();
            Contact removedUser = new Contact(parsedCmd.getStringParam("actorId"), removedUserNick);
            Logger.v("Participants before contact removal: " + oldParticipants);
            // When no participant matches, nothing is stored and no system message is added.
            if(oldParticipants.remove(removedUser)) {
                Logger.v("Contact was removed from participants: " + removedUser);
                localGroup.setParticipants(oldParticipants);
                localGroup.setGroupHash(parsedCmd.getStringParam("hash"));
                mStorage.updateParticipants(localGroup);
                fireGroupContactsUpdated(localGroup);
                
                // Requests the group avatar again after the membership change.
                sendSafeRequest(mProtocolFormatter.getGroupAvatarRequest(localGroup.getId(), parsedCmd.getLgn()));
                
                Message sysMessage = MessageFactory.newSystemMessageLeaveChat(removedUserNick, groupId, cmdTime);
                mStorage.addMessage(sysMessage);
                fireMessage(sysMessage);
            } else {
                Logger.v("Contact for removal was not found in participants, ignored: " + removedUser);
            }
        }
    }

    /**
     * A topic for an unknown group is ignored.
     */
    private void processChatSetTopic(ProtocolCommand parsedCmd, String groupId, Group localGroup) {
        if(localGroup != null) {
            String topic = parsedCmd.getStringParam("topic");
            localGroup.setTopic(topic);
            mStorage.updateGroupTopic(groupId, topic);
            fireGroupTopicChanged(localGroup);
        }
    }

    /**
     * Only the types "ptt" and "fb" are handled; other join types are dropped.
     */
    private void processChatActionJoin(ProtocolCommand parsedCmd, String groupId,
            long cmdTime, Group localGroup) {
        if (parsedCmd.getStringParam("type").equals("ptt")) {

            processChatActionJoinPTT(parsedCmd, groupId, cmdTime, localGroup);

        } else if (parsedCmd.getStringParam("type").equals("fb")) {

            processChatActionJoinFB(parsedCmd);

        }
    }

    /**
     * An unknown group is created from the command's topic, ids and privilege, with privilege "1"
     * and an empty topic by default. A known group with ids gets its participants, hash and type
     * replaced. A known group without ids only gets the avatar request and the loading bookkeeping
     * at the end.
     */
    private void processChatActionJoinPTT(ProtocolCommand parsedCmd, String groupId,
            long cmdTime, Group localGroup) {
        // new group created or new users invited to existing group
        String hash = parsedCmd.hasParam("hash") ? parsedCmd.getStringParam("hash") : "";

        if (localGroup == null) {
            String topic = "";
            if (parsedCmd.hasParam("topic")) {
                topic = parsedCmd.getStringParam("topic");
            }
            List<Contact> participants = new ArrayList<Contact>();

            if (parsedCmd.hasParam("ids")) {
                participants = parseParticipants(URLHelper.decode(parsedCmd.getStringParam("ids")), parsedCmd.getLgn());
            }

            String privilege = "1";
            if (parsedCmd.hasParam("privilege")) {
                privilege = parsedCmd.getStringParam("privilege");
            }

            localGroup = new Group(groupId, GroupType.PTT, participants, topic, cmdTime,
                    "", hash, Integer.valueOf(privilege), 0);
            mStorage.addGroup(localGroup);
                        
            fireGroupCreated(localGroup);
        } else if (parsedCmd.hasParam("ids")) {
            int msgCountInGroup = mStorage.getMessagesCountForGroup(localGroup);

            List<Contact> newParticipants = parseParticipants(URLHelper.decode(parsedCmd.getStringParam("ids")), parsedCmd.getLgn());
            List<Contact> oldParticipants = localGroup.getParticipants();
            // Holds the contacts that LangUtils.subtract leaves from the new list against the old
            // one, used only for join messages.
            List<Contact> newPeople = LangUtils.subtract(newParticipants, oldParticipants);
            
            String adminNick = extractActorNick(parsedCmd);
            
            // add user joined chat messages only if there is at least one message into group
            if (StringUtils.isNotEmpty(adminNick) && msgCountInGroup > 0 && newPeople != null && newPeople.size() > 0) {
                List<Message> sysMessages = new ArrayList<Message>(newPeople.size());
                for(Contact c: newPeople) {
                    String newChatUserNick = c.getNick();
                    Message sysMessage = MessageFactory.newSystemMessageJoinChat(adminNick, newChatUserNick, groupId, cmdTime);
                    sysMessages.add(sysMessage);
                }
                mStorage.addMessages(sysMessages);
                for(Message message : sysMessages) {
                    fireMessage(message);
                }
            }
            // A Chat join of type ptt forces the stored group to PTT, whatever its type was
            // before.
            localGroup.setType(GroupType.PTT);
            mStorage.updateGroupType(localGroup);

            localGroup.setParticipants(newParticipants);
            localGroup.setGroupHash(hash);
            mStorage.updateParticipants(localGroup);

            fireGroupContactsUpdated(localGroup);
        }

        sendSafeRequest(mProtocolFormatter.getGroupAvatarRequest(localGroup.getId(),parsedCmd.getLgn()));
        
        // Removal depends on Group equality. When the list is already empty, as with a live join
        // that no load requested, every call fires operation finished.
        mGroupsToLoadContacts.remove(localGroup);
        if (mGroupsToLoadContacts.isEmpty()) {
            fireOperationFinished();
        }
    }

    /**
     * The Facebook members are not stored; an avatar is requested for each one. Even without ids,
     * an empty list is delivered and operation finished fires, closing loadGroupFBContacts.
     */
    private void processChatActionJoinFB(ProtocolCommand parsedCmd) {
        if (parsedCmd.hasParam("ids")) {
            List<Contact> fbParticipants = parseFBParticipants(URLHelper.decode(parsedCmd.getStringParam("ids")));
            for (Contact c : fbParticipants) {
                sendSafeRequest(mProtocolFormatter.getContactAvatarRequest(c.getId(), parsedCmd.getLgn()));
            }
            fireFBContactsLoaded(fbParticipants);
        } else {
            fireFBContactsLoaded(new ArrayList<Contact>());
        }
        fireOperationFinished();
    }

    /**
     * Prefers a non-empty actorNick parameter, then the stored nick of the contact named by
     * actorId, and otherwise returns null. A null result suppresses join messages and becomes the
     * nick in the leave path.
     */
    private String extractActorNick(ProtocolCommand parsedCmd) {
        if(parsedCmd.hasParam("actorNick")){
            String nick = parsedCmd.getStringParam("actorNick");
            if(StringUtils.isNotEmpty(nick)) {
                return nick;
            }
        }
        if(parsedCmd.hasParam("actorId")){
            String actorId = parsedCmd.getStringParam("actorId");
            if (StringUtils.isNotEmpty(actorId)) {
                Contact actor = mStorage.getContact(actorId);
                if(actor != null) {
                    return actor.getNick();
                }
            }
        }
        return null;
    }

    /**
     * ids maps contact id to nick. Unknown ids become new stored contacts with an avatar request;
     * the own account is skipped, so it never appears in the returned list. Iteration follows
     * Hashtable order, which is unspecified.
     */
    private List<Contact> parseParticipants(String ids, String login) { 
        List<Contact> participants = new ArrayList<Contact>();
        Hashtable<String, String> contacts = ExtOptsParser.parseIds(ids);
        Contact myself = mStorage.getMyself();
        for (Map.Entry<String, String> contact : contacts.entrySet()) {

            Contact localContact = mStorage.getContact(contact.getKey());
            String newNickname = contact.getValue();
            
            if (localContact == null) 
            {
            	
                // new contact        		
            	
                localContact = new Contact(contact.getKey(), newNickname, false);
                mStorage.addContact(localContact);
                // send avatar request
                sendSafeRequest(mProtocolFormatter.getContactAvatarRequest(localContact.getId(), login));
                
            } else 
            {
                // contact exists (could be myself)
                if (myself != null && localContact.equals(myself))
                {
                    // myself - skip
                    continue;
                }
                
                
                // Becomes true exactly when the gate sent a non-empty nick, so an empty nick keeps
                // the stored one.
                boolean changed = false;
                if (StringUtils.isNotEmpty(newNickname)) {
                	
                	// preset Nickname exist, prepare to change it
                    localContact.setNick(newNickname);
                    changed = true;
                }
                
                if (changed) {
                    mStorage.setContactNick(contact.getKey(), newNickname);
                }
            }
            participants.add(localContact);
        }

        return participants;
    }  

    /**
     * Builds FACEBOOK contacts straight from the id-to-nick map without touching storage.
     */
    private List<Contact> parseFBParticipants(String ids) {
        List<Contact> participants = new ArrayList<Contact>();
        Hashtable<String, String> contacts = ExtOptsParser.parseIds(ids);
        for (Map.Entry<String, String> contact : contacts.entrySet()) {
            Contact fbContact = new Contact(contact.getKey(), contact.getValue(), ContactType.FACEBOOK, false);
            participants.add(fbContact);
        }
        return participants;
    }

    /**
     * Handles Id command: stores instance id and logs on, or starts the session
     * when a session id is received
     * @param cmd - Id Command descriptor
     */
	private void processId(ProtocolCommand cmd)
	{
		
		// An Id command carries either "inst", which answers registration, or "sid", which answers
		// logon; a command with both is handled as "inst" only.
		if(cmd.hasParam("inst"))
		{
			String instId = null;
			if(cmd.hasParam("inst"))
				instId = cmd.getInstId();
			
			// A missing or empty instance id keeps the stored one, and logon is still attempted
			// with it.
			if(instId != null && !instId.equals(""))
			{
				mSettings.setStringProperty(StringSettingKeys.INST_ID, instId);
			}
			
			logonToServer();
		}
		else if (cmd.hasParam("sid"))
		{
		    // The session id goes to the poster first, because whether the login request is sent
		    // depends on the poster's session state afterwards.
		    mPoster.setSessionID(cmd.getStringParam("sid"));
		    
                // The login request, carrying the account id, the stored contacts hash and the
                // access token, is sent only when the poster reports an established session with a
                // non-empty id. The feature, mode and avatar requests below are sent in every
                // case.
                if (mPoster.isSessionEstablished()) {
                    if (StringUtils.isNotEmpty(mPoster.getSessionID())) {
                        String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);
                        String cleHash = mSettings.getStringProperty(StringSettingKeys.PTT_CONTACTS_HASH);
                        String acsToken = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN);                        
                        
                        sendSafeRequest(mProtocolFormatter.getLoginRequest(lgn, cleHash, acsToken));
                    }
                }

            sendSafeRequest(mProtocolFormatter.getHistoryFeatureRequest());
		    
            // Send mode_opts
            sendModeOpts();

            // Send avatar options
            sendAvatarOpts();
		}  
	}    

	private void processTransp(ProtocolCommand cmd) {}
	
	/**
	 * Gate auth succeeded
	 * @param cmd - AuthCommand descriptor
	 */
	private void processAuth(ProtocolCommand cmd){
		
	    // Storing the contacts hash here makes the next loadPTTContacts send it.
	    if (cmd.hasParam("clehash") ) {
            String hash = cmd.getStringParam("clehash");
            mSettings.setStringProperty(StringSettingKeys.PTT_CONTACTS_HASH, hash);
            
	    }
		
		// The resend thread starts before mConnected is set; sendMessage checks the poster's
		// session, not this flag.
		sendPendingTextMessages();
		
		mConnected = true;
		fireConnectionSucceded();
	}
	
	private void processCle(ProtocolCommand cmd) {
	    
        // Contacts are saved only when the command carries the end flag. A Cle command with no
        // type parameter is ignored entirely, end flag included.
        boolean endOfStream = false;
        
        if (cmd.hasParam("type")) 
        {        
        	ContactType ctType;
        	// "ptt" in any case means PTT, and every other type value means FACEBOOK.
        	if(cmd.getStringParam("type").equalsIgnoreCase("ptt")) {
        		ctType = ContactType.PTT;
        	} else {
        		ctType = ContactType.FACEBOOK;
        	}
        	
            if (cmd.hasParam("id") && cmd.hasParam("nick")) 
            {
                Contact cle = new Contact(cmd.getId(), cmd.getNick(), ctType);
                mContactsToSave.add(cle);
            }

            if (cmd.hasParam("end") && cmd.getEnd()) 
            {
                endOfStream = true;
            }
            
            if (endOfStream) {
                // save contacts to DB (by type)
            	
            	// if we get get CLE commands - that means hash was different ant we should remove old info 
                mStorage.mergeContacts(ctType, new ArrayList<Contact>(mContactsToSave));
                fireContactsUpdated(ctType);
                
                for(Contact c : mContactsToSave) {
                	sendSafeRequest(mProtocolFormatter.getContactAvatarRequest(c.getId(), cmd.getLgn()));
                }
                
                mContactsToSave.clear();
            }
        }
	}    
    /**
     * Matches the type case-sensitively, unlike processCle; a type other than "ptt" or "fb" is
     * ignored.
     */
    private void processCleHash(ProtocolCommand cmd) {
        if (cmd.hasParam("type") && cmd.hasParam("clehash")) {
            String type = cmd.getStringParam("type");
            String hash = cmd.getStringParam("clehash");
            
            if(type.equals("ptt")) {
                mSettings.setStringProperty(StringSettingKeys.PTT_CONTACTS_HASH, hash);
            } else if(type.equals("fb")) {
                mSettings.setStringProperty(StringSettingKeys.FB_CONTACTS_HASH, hash);
            }
        }        
    }
    
    private void processUnregAck(ProtocolCommand cmd) {
        // Acts only when tr is '0' and the command's login equals the stored account id; any other
        // UnregAck is ignored and the poster keeps running.
        if(cmd.hasParam("tr") &&
           cmd.getTr() == '0' &&
           cmd.hasParam("lgn") &&
           StringUtils.equals(cmd.getLgn(), mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID))) {
            disconnect(); 
            fireUnregAck();
        }
    }
    
    private void processAlert(ProtocolCommand parsedCmd) {
        if(parsedCmd.hasParam("msg")) {
            fireAlert(parsedCmd.getMsg());
        }
    }
    
    /**
     * Needs type and clehash parameters, although their values are not used. A contact that is
     * already stored is left unchanged, yet the update event still fires.
     */
    private void processAdd(ProtocolCommand cmd) {
        if (cmd.hasParam("type") && cmd.hasParam("clehash")) {

            Contact cle = mStorage.getContact(cmd.getId());
            if (cle == null ) {
                Contact cleItem = new Contact(cmd.getId(), cmd.getNick(), ContactType.PTT);

                mStorage.addContact(cleItem);
                
                sendSafeRequest(mProtocolFormatter.getContactAvatarRequest(cleItem.getId(), cmd.getLgn()));
            } 
            fireContactsUpdated(ContactType.PTT);
        } 
    }

    private void processRem(ProtocolCommand cmd) {
        
        if (cmd.hasParam("type") && cmd.hasParam("clehash")) {

            // Removal uses a contact built from the id alone.
            Contact cleItem = new Contact(cmd.getId());
            
            mStorage.removeContact(cleItem);

            fireContactsUpdated(ContactType.PTT);
        } 
    }

    private void processSt(ProtocolCommand parsedCmd) {
        // contact status. just ignore it for now
    }
    
    /**
     * Needs msgId and the sender id. A text message, or a voice message whose status is "start",
     * is stored once and acknowledged. A voice status of "complete" or "incomplete" only updates
     * the stored message. Any other voice status, including the empty default when extOpts is
     * absent, is ignored.
     */
    private void processMsg(ProtocolCommand parsedCmd) {
        
        if (parsedCmd.hasParam("msgId") && parsedCmd.hasParam("id")) {

            String messageId = parsedCmd.getMsgId();
            
            // Only msgType "voice" gives a voice message; a missing or other value gives TEXT.
            MessageType type = parsedCmd.hasParam("msgType") && parsedCmd.getStringParam("msgType").equals("voice") ? MessageType.VOICE : MessageType.TEXT;
            
            MessageDirection direction = parsedCmd.getDirection() ? MessageDirection.INCOMING : MessageDirection.OUTGOING;
            
            String status = "";
            String st = "";
            if (parsedCmd.hasParam("extOpts")) {
                Hashtable<String, String> opts = ExtOptsParser.parseToHashtable(parsedCmd.getExtOpts());
                status = opts.get("status");
                st = opts.get("st");
            }
            if (type == MessageType.TEXT || status.equals("start")) {
                // Unknown senders are stored with their nick, or with their id when no nick is
                // sent, and get an avatar request.
                Contact cle = mStorage.getContact(parsedCmd.getId());
                if (cle == null) {
                    String nick = parsedCmd.hasParam("nick") ? parsedCmd.getNick() : parsedCmd.getId();
                    cle = new Contact(parsedCmd.getId(), nick);

                    mStorage.addContact(cle);
                    
                    sendSafeRequest(mProtocolFormatter.getContactAvatarRequest(cle.getId(), parsedCmd.getLgn()));
                }

                // isMessageExist keeps a resent message from being stored and fired twice.
                if (!mStorage.isMessageExist(messageId)) {
                    long msgTime = convertGateTimeToClient(parsedCmd.getTime());

                    // Voice messages get an empty body. The push flag is set only when the st
                    // option equals "push".
                    Message msg = new Message(messageId, cle, type == MessageType.TEXT ? parsedCmd.getText() : "", parsedCmd.getDlgID(), msgTime, type, direction, "push".equals(st));

                    // avoid unneeded asks for stored message status
                    msg.setSendStatus(true);
                    // The counter is read before the message is stored, so adding one counts this
                    // message in the notification. Example: 4 unread already stored gives 5.
                    int unreadCounter = mStorage.getTotalUnreadCounter();
                    Group group = mStorage.getGroup(msg.getGroupId());
                    unreadCounter++;
                    NotificationCenter.getInstance().createNewMessageNotification(unreadCounter, msg, group, mSettings);

                    mStorage.addMessage(msg);
                    fireMessage(msg);

                }

                String lgn = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID);

                // The ack is sent for duplicates too, not only for newly stored messages.
                sendSafeRequest(mProtocolFormatter.getMsgAckRequest(lgn, messageId));
            } else if ( status.equals("complete") || status.equals("incomplete") ) {
                MessageVoiceStatus messageStatus = status.equals("complete") ? MessageVoiceStatus.COMPLETE : MessageVoiceStatus.INCOMPLETE;
                mStorage.setMessageVoiceStatus(messageId, messageStatus);
                fireMessageVoiceStatusChanged(messageId, messageStatus);
            }
        }        
    }
    
    /**
     * Subtracts the diff stored by processSrvInfo; example: gate time 10600 with a diff of 600
     * gives 10000. A gate time of 0 maps to the current local time.
     */
    public long convertGateTimeToClient(long gateTime) {
        return gateTime == 0 ? System.currentTimeMillis() :  // 0 - means no time in gate message,most likely message just typed right now 
            gateTime - mSettings.getLongProperty(LongSettingKeys.LAST_GATE_DIFF);
    }
    
    /**
     * Marks the acknowledged message as sent and notifies listeners; an ack without msgId is
     * ignored.
     */
    private void processMsgAck(ProtocolCommand parsedCmd) {

        if (parsedCmd.hasParam("msgId")) {

            String id = parsedCmd.getMsgId();
            mStorage.setMessageSendStatus(id);
            fireMessageSendStatusChanged(id);
        }
        
    }    
    
    /**
     * Every Err restarts the session and reports failure. LOGIN_NOT_ALLOWED_ERROR first empties
     * INST_ID, so the restart sends a register request. ERROR_SYSTEM_OVERLOAD first sleeps for
     * ON_GATE_OVERLOAD_SLEEP_TIME on the thread that runs onCommand, holding back later commands;
     * an interrupt ends the sleep early.
     */
    private void processErr(ProtocolCommand cmd) throws Exception {
        byte b = cmd.getCode();
        Logger.e(">>> Gate ERROR received. Code " + b + " Description: " + cmd.getDesc());
        if (b == TransportConstants.LOGIN_NOT_ALLOWED_ERROR) {
            mSettings.setStringProperty(StringSettingKeys.INST_ID, "");
        } else if(b == TransportConstants.ERROR_SYSTEM_OVERLOAD) {
            try {
                long sysOverloadTimeout = TransportConstants.ON_GATE_OVERLOAD_SLEEP_TIME;
                Logger.i("Received system overload error from server, sleeping (ms): " + sysOverloadTimeout);
                Thread.sleep(sysOverloadTimeout);
            } catch (InterruptedException ex) {
            }
        }
        startGateSession();
        fireConnectionFailed(b);
        mConnected = false;
    }

    /**
     * A missing code counts as 0. Overload only sleeps and, unlike processErr, starts no new
     * session. Codes 19 and 21 go to doProcessInvalidFBToken, and EXTERNAL_ERROR shows a toast
     * once.
     */
    private void processFail(ProtocolCommand cmd) {
        byte b = 0;
        if(cmd.hasParam("code")) {
            b = cmd.getCode();
        }
        if(b == TransportConstants.ERROR_SYSTEM_OVERLOAD) {
            try {
                long sysOverloadTimeout = TransportConstants.ON_GATE_OVERLOAD_SLEEP_TIME;
                Logger.i("Received system overload fail from server, sleeping (ms): " + sysOverloadTimeout);
                Thread.sleep(sysOverloadTimeout);
            } catch (InterruptedException ex) {
            }
        } else if (b == 19 || b == 21) {
            doProcessInvalidFBToken();
        } else if (b == TransportConstants.EXTERNAL_ERROR) {
            if(!mExternalErrorToastShown) {
                SafeToast.showToastAnyThread(PTTApp.getInstance().getString(R.string.gate_external_error));
                mExternalErrorToastShown = true;
            }
        }
    }

    /**
     * Empties the token and disconnects, which clears mGateWanted; a new session then needs both
     * connect2Gate and a stored token.
     */
    private void doProcessInvalidFBToken() {
        mSettings.setStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN, "");
        
        disconnect();

        PTTBaseActivity activeActivity = PTTApp.getInstance().getActiveActivity();
        if(activeActivity != null) {
            // delegate processing to background activity to handle dependency on fragment and activity-closed/reopened cycle
            activeActivity.showFBTokenExpiredAlert();
        } else {
            String fbTokenExpiredMessage = PTTApp.getInstance().getString(R.string.fb_token_has_expired_message);
            SafeToast.showToastAnyThread(fbTokenExpiredMessage);
        }
    }
    
    private void processRdr(ProtocolCommand parsedCmd) {
    }    
    
    /**
     * Requests the contact's avatar when the contact is unknown or its stored avatar hash differs
     * from the one sent.
     */
    private void processAvatarHash(ProtocolCommand parsedCmd) {

        String hash = parsedCmd.getStringParam("hash");
        String id = parsedCmd.getId();
        String lgn = parsedCmd.getLgn();
        Contact cle = mStorage.getContact(id);
        if (cle ==null)
        	sendSafeRequest(mProtocolFormatter.getContactAvatarRequest(id, lgn));
        else if(!hash.equals(cle.getAvatarHash())) {
            sendSafeRequest(mProtocolFormatter.getContactAvatarRequest(id, lgn));
        }
    }    
    
    /**
     * Builds the download URL from the poster's host with any port suffix dropped, a fixed port
     * 80, the session id, the login and the contact id or dlgid, each of those two empty when
     * absent. AvatarHandler gets storage and this manager.
     */
    private void processAvatarReady(ProtocolCommand parsedCmd) {
        String host = mPoster.getBaseUrl();
        
        if(host.indexOf(':') >= 0)
        {
            host = host.substring(0, host.indexOf(':'));
        }
        
        String port = "80";
        
    	String url = mAvatarDownloader.formatAvatarURL(
                host,
                port,
                mPoster.getSessionID(),
                parsedCmd.getLgn(),
                parsedCmd.hasParam("id") ? parsedCmd.getId() : "", 
                parsedCmd.hasParam("dlgid") ? parsedCmd.getDlgID() : "");
                

		mAvatarDownloader.download(url, new AvatarHandler(mStorage, this));                	
    }


	private void processGoTo(ProtocolCommand cmd) throws Exception
	{
	}	

    private void processParamsCommand(ProtocolCommand cmd) throws Exception
	{
	}

    private void processFeatureCommand(ProtocolCommand cmd) throws Exception
    {
        // Only the "mediaServers" feature, matched in any case, is handled; a missing name is
        // treated as empty and ignored.
        String name = cmd.hasParam("name") ? (String) cmd.getParam("name") : "";
        
        if ("mediaServers".equalsIgnoreCase(name)) {
            String options = Utils.decode(cmd.getExtOpts());
            
            Hashtable<String,String> values = ExtOptsParser.parseToHashtable(options);
            if (values.containsKey("uploadUrl")) {
                // The URL list is split on spaces and one entry is picked at random on each
                // command. Example: "a b c" gives 3 entries, and nextInt(3) picks index 0, 1 or 2.
                String[] urls = values.get("uploadUrl").split(" ");
                String url = urls[new Random().nextInt(urls.length)];
                mSettings.setStringProperty(StringSettingKeys.MEDIA_SERVICE_UPLOAD, url);
            }

            if (values.containsKey("downloadUrl")) {
                String[] urls = values.get("downloadUrl").split(" ");
                String url = urls[new Random().nextInt(urls.length)];
                mSettings.setStringProperty(StringSettingKeys.MEDIA_SERVICE_DOWNLOAD, url);
            }            
        }
    }

	private void processGroup(ProtocolCommand cmd)
	{   	    
	    // Commands without a type are ignored. A command with id and name adds one group to the
	    // buffer, and the end flag marks its type's stream as complete.
	    if (cmd.hasParam("type"))
        {
	        GroupType type = parseGroupType(cmd.getStringParam("type"));
	        if (cmd.hasParam("id") && cmd.hasParam("name"))
	        {
	            String name = cmd.getStringParam("name");
	            String avatarHash = cmd.hasParam("avatarHash") ? cmd.getStringParam("avatarHash") : "";
	            String privilege = "1";
	            if (cmd.hasParam("privilege"))
	                privilege = cmd.getStringParam("privilege");
	            // The group starts with no participants; the name sits in the position where a
	            // Chat join passes the topic, avatarHash defaults to empty and privilege to 1.
	            Group group = new Group(cmd.getId(), type, new ArrayList<Contact>(), name, convertGateTimeToClient(cmd.getTime()), avatarHash, cmd.getStringParam("hash"), Integer.valueOf(privilege), 0);
	            mGroupsToSave.add(group);
	        }
	        
	        if (cmd.hasParam("end") && cmd.getEnd()) {
	            // An end flag on a FACEBOOK_EVENT stream sets neither flag, so that stream is
	            // never merged by processGroupHash.
	            if (type == GroupType.FACEBOOK) {
	                mFBGroupEnd = true;
	            } else if (type == GroupType.PTT) {
	                mPTTGroupEnd = true;
	            }
	        }
        }
	}
	
	/**
	 * "fb" means FACEBOOK and "fbEvent" means FACEBOOK_EVENT, both case-insensitive; every other
	 * value means PTT.
	 */
	private GroupType parseGroupType(String type) {	    
	    GroupType groupType = GroupType.PTT;
	    if (type.equalsIgnoreCase("fb")) 
	        groupType = GroupType.FACEBOOK;	    
	    if (type.equalsIgnoreCase("fbEvent"))
	        groupType = GroupType.FACEBOOK_EVENT;
	    return groupType;
	}
	
	/**
	 * Merges the buffered groups only when their stream ended and the hash differs from the stored
	 * one. Example: stored "h1" with GroupHash "h2" merges, while GroupHash "h1" drops the buffer
	 * and only reports the operation finished. The new hash is stored and the end flag reset in
	 * both cases.
	 */
	private void processGroupHash(ProtocolCommand parsedCmd) {
		String type = parsedCmd.getStringParam("type");
		String hash = parsedCmd.getStringParam("grouphash");
		if (type.equals("ptt")) {
			if (mPTTGroupEnd && !hash.equals(mSettings.getStringProperty(StringSettingKeys.PTT_GROUPS_HASH))) {
				storeGroups(parsedCmd);
			} else {
				fireOperationFinished();
			}
			mPTTGroupEnd = false;
			mSettings.setStringProperty(StringSettingKeys.PTT_GROUPS_HASH, hash);
		} else if (type.equals("fb")) {
			if (mFBGroupEnd && !hash.equals(mSettings.getStringProperty(StringSettingKeys.FB_GROUPS_HASH))) {
				storeGroups(parsedCmd);
			} else {
				fireOperationFinished();
			}
			mFBGroupEnd = false;
			mSettings.setStringProperty(StringSettingKeys.FB_GROUPS_HASH, hash);
		}
		// The buffered groups belong to this stream only, merged or not.
		mGroupsToSave.clear();
	}
	
	/**
	 * Storage receives a copy of the buffer. For PTT, each group's contacts are requested with its
	 * hash and -1 for from and count, and operation finished is left to the Chat joins. Other
	 * types report the operation finished at once.
	 */
	private void storeGroups(ProtocolCommand parsedCmd) {
        GroupType type = parseGroupType(parsedCmd.getStringParam("type"));
        mStorage.mergeGroups(type, new ArrayList<Group>(mGroupsToSave));
        fireGroupsUpdated(type);
        if (type == GroupType.PTT) {
            for (Group gr : mGroupsToSave) {
                sendSafeRequest(mProtocolFormatter.getGroupContactsRequest(parsedCmd.getLgn(), gr.getId(), true, gr.getGroupHash(), -1, -1));
                mGroupsToLoadContacts.add(gr);
            }
            mGroupsToSave.clear();
        } else {
            fireOperationFinished();
        }
    }
	
    /**
     * Parses the raw command and dispatches on its exact, case-sensitive name. Any exception from
     * parsing or from a handler is logged and swallowed, so one bad command does not stop the
     * handling of later ones.
     */
    @Override
    public void onCommand(String cmd) {
		
		try
		{
			ProtocolCommand parsedCmd= new ProtocolCommand(cmd);
			String command = parsedCmd.getName();
			
			Logger.d("* From gate: " + parsedCmd);
			
			if ("Id".equals(command))
				processId(parsedCmd);
			else if ("Transp".equals(command))
				processTransp(parsedCmd);
			else if ("Auth".equals(command))
	    		processAuth(parsedCmd);
	    	else if("Cle".equals(command))
	    		processCle(parsedCmd);
	    	else if ("St".equals(command))
	    		processSt(parsedCmd);
	    	else if ("Msg".equals(command))
	    		processMsg(parsedCmd);
	    	else if("MsgAck".equals(command))
	    		processMsgAck(parsedCmd);
	    	else if ("Err".equals(command))
				processErr(parsedCmd);
			else if ("Fail".equals(command))
				processFail(parsedCmd);
			else if ("Rdr".equals(command))
				processRdr(parsedCmd);
	    	else if ("AvatarHash".equals(command))	    		
	    		processAvatarHash(parsedCmd);
			else if ("AvatarReady".equals(command))
				processAvatarReady(parsedCmd);
	    	else if ("GoTo".equals(command))
	    		processGoTo(parsedCmd);
			else if ("Params".equals(command))
	    		processParamsCommand(parsedCmd);
            else if ("Feature".equals(command))
                processFeatureCommand(parsedCmd);
            else if ("SrvInfo".equals(command))
                processSrvInfo(parsedCmd);
            else if ("DlgSync".equals(command)) { 
                // Nop is ignored without logging; a name that no branch matches is logged as
                // unknown.
                processDlgSync(parsedCmd);
            } else if(!"Nop".equals(command)) { //         nop - ignore it
                // Some not standart events
                if ("Join".equals(command))
                    processJoin(parsedCmd);
                else if ("Bye".equals(command)) {
                    processBye(parsedCmd);
                } else if ("CleHash".equals(command))
                    processCleHash(parsedCmd);
                else if ("UserInfo".equals(command))
                    processUserInfo(parsedCmd);
                else if ("Group".equals(command))
                    processGroup(parsedCmd);
                else if ("GroupHash".equals(command))
                    processGroupHash(parsedCmd);
                else if ("Chat".equals(command))
                    processChat(parsedCmd);
                else if ("Add".equals(command))
                    processAdd(parsedCmd);
                else if ("Rem".equals(command))
                    processRem(parsedCmd);
                else if ("Alert".equals(command))
                    processAlert(parsedCmd);
                else if("UnregAck".equals(command))
                    processUnregAck(parsedCmd);
                else {
                    Logger.e(" Unknown Command: " + cmd);
                }
            }
		}
		catch (Exception ex)
		{
			Logger.e("Error parsing command: " + cmd, ex);
		}
	}
}
