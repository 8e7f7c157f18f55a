/*
 * Runs the client side of the gate protocol. It owns a Poster for the gate connection, builds
 * outgoing requests with ProtocolCommandFormatter and sends them through sendSafeRequest. Each
 * incoming command text goes to onCommand, which passes it to a processX handler; the handlers
 * update IStorageService and settings and fire the events inherited from TransportManagerBase.
 * Session setup runs in a fixed order: onConnected → startGateSession sends a register request, or
 * an Id request if INST_ID is stored; an Id reply with "sid" triggers login and option requests;
 * Auth then marks the manager authorized. Group and contact lists arrive as streams that are
 * buffered in fields until an end flag, and for groups a GroupHash command, commits them.
 */
package ag.shape.groupvox.base.gate_service.transport;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.IConnectivityEvents;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.PTTConstants;
import ag.shape.groupvox.base.core.priority_settings.BooleanPrioritySettingKeys;
import ag.shape.groupvox.base.core.priority_settings.StringPrioritySettingKeys;
import ag.shape.groupvox.base.gate_service.net.AvatarDownloader;
import ag.shape.groupvox.base.gate_service.net.HistoryDownloader;
import ag.shape.groupvox.base.gate_service.net.Poster;
import ag.shape.groupvox.base.gate_service.net.URLProvider;
import ag.shape.groupvox.base.gate_service.net.protocol.ExtOptsParser;
import ag.shape.groupvox.base.gate_service.net.protocol.ProtocolCommand;
import ag.shape.groupvox.base.gate_service.net.protocol.ProtocolCommandFormatter;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageDirection;
import ag.shape.groupvox.base.model.MessageFactory;
import ag.shape.groupvox.base.model.MessageType;
import ag.shape.groupvox.base.model.MessageVoiceStatus;
import ag.shape.groupvox.base.push_service.GCMHelper;
import ag.shape.groupvox.base.storage_service.IStorageService;
import ag.shape.groupvox.base.storage_service.settings.ISettings;
import ag.shape.groupvox.base.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.base.utils.LangUtils;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.NotificationCenter;
import ag.shape.groupvox.base.utils.URLHelper;
import ag.shape.groupvox.base.utils.Utils;
import ag.shape.groupvox.base.visual.base.PTTBaseActivity;
import ag.shape.groupvox.base.visual.components.SafeToast;

import android.util.Base64;
import android.util.Pair;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

public class TransportManager extends TransportManagerBase implements ICommandHandler, IConnectivityEvents {

    /**
     * Passed as the limit of the recent contacts request sent by requestRecentContacts.
     */
    private static final int RECENT_CONTACTS_LIMIT = 20;

    /**
     * Set after the Fail code 10 toast is shown and never reset in this class, so that toast
     * appears at most once per manager instance.
     */
    private boolean mExternalErrorToastShown;

    /**
     * Last known network state. It starts false, is seeded in the constructor and is updated by
     * onConnectivityChanged; connect2Gate returns early while it is false.
     */
    private boolean mConnectivityAvailable = false;

    private IStorageService mStorage;

    private ISettings mSettings;

    /**
     * A null value means no gate transport: isConnected reports false and sendSafeRequest logs and
     * drops every command. updateConnection and redirect replace it; disconnect and stopTransport
     * clear it.
     */
    private Poster mPoster = null;

    /**
     * Built with this manager and handed to every Poster created here, so each replacement Poster
     * reports to the same listener.
     */
    private GateListener mGateListener = new GateListener(this);
    private ProtocolCommandFormatter mProtocolFormatter = new ProtocolCommandFormatter();
    private AvatarDownloader mAvatarDownloader = new AvatarDownloader();
    private HistoryDownloader mHistoryDownloader = new HistoryDownloader();

    /**
     * Becomes true only in processAuth. It is cleared by connect2Gate, by disconnect when a poster
     * existed, by onError, by processErr on the restart path and by Fail code 53.
     */
    private boolean mIsAuthorized;

    /**
     * Groups from consecutive Group commands collect here. storeGroups commits them when a
     * GroupHash arrives after the end flag, and the list is shared by all group types.
     */
    private List<Group> mGroupsToSave = new ArrayList<>();
    /**
     * Contacts from Cle commands collect here until a Cle command with the end flag merges them
     * into storage and clears the list.
     */
    private List<Contact> mContactsToSave = new ArrayList<>();

    /**
     * Per-type end flags. A Group command with end=true sets the flag for its type, and the
     * matching GroupHash command reads it and resets it, so the buffered groups are stored only
     * after a complete stream.
     */
    private boolean mPTTGroupEnd = false;
    private boolean mFBGroupEnd = false;
    private boolean mVKGroupEnd = false;
    private boolean mVKRecommendedGroupEnd = false;
    /**
     * PTT groups whose roster was requested in storeGroups. Each PTT join removes its group, and
     * fireOperationFinished fires once the list is empty.
     */
    private List<Group> mGroupsToLoadContacts = new ArrayList<>();

    /**
     * Rejects a null storage. The constructor then registers for connectivity events and asks for
     * the current status, so onConnectivityChanged may soon move the state from false to true and
     * open a connection.
     */
    public TransportManager(IStorageService storage) {
        if (storage == null)
            throw new InvalidParameterException("storage is null");
        setStorage(storage);
        mConnectivityAvailable = PTTApp.getInstance().isConnectivityAvailable();
        PTTApp.getInstance().addConnectivityListener(this);
        PTTApp.getInstance().requestConnectivityStatus();
    }

    /**
     * Caches the settings object taken from the storage; a later call swaps both references
     * together.
     */
    public void setStorage(IStorageService storage) {
        mStorage = storage;
        mSettings = storage.getSettings();
    }

    /**
     * Only a move from unavailable to available rebuilds the Poster. A repeated true does nothing,
     * and going offline leaves the current Poster running. Example: old false, new true calls
     * updateConnection; old true, new true does not.
     */
    @Override
    public synchronized void onConnectivityChanged(boolean connected) {
        Logger.d(this.getClass().getSimpleName() + ".onConnectivityChanged(), connected: " + connected);
        boolean oldConnectivityState = mConnectivityAvailable;
        mConnectivityAvailable = connected;
        if (!oldConnectivityState && mConnectivityAvailable) {
            updateConnection();
        }
    }

    /**
     * Authorization is reset before the connectivity check, so isAuthorized reads false even when
     * the method returns early while offline.
     */
    public void connect2Gate() {
        Logger.d("TransportManager > connect2Gate");
        mIsAuthorized = false;
        if (!mConnectivityAvailable) {
            Logger.d("Connectivity not available, don't execute connect2Gate");
            return;
        }
        updateConnection();
    }

    /**
     * Stops the Poster without waiting for its queue. The authorization flag is reset only when a
     * Poster actually existed.
     */
    public void disconnect() {
        Logger.d("TransportManager > disconnect");
        if (mPoster != null) {
            mPoster.stopPoster(false);
            mPoster = null;
            mIsAuthorized = false;
        }
    }

    /**
     * Any existing Poster is aborted rather than stopped with stopPoster, then replaced. This path
     * uses the two-argument Poster constructor, unlike redirect(String), which passes an explicit
     * url.
     */
    private void updateConnection() {
        Logger.d("TransportManager > updateConnection");
        if (mPoster != null) {
            mPoster.abort();
            mPoster = null;
        }
        mPoster = new Poster(mSettings, mGateListener);
        mPoster.posterStart();
    }

    /**
     * Makes sure a Poster exists, then picks the first handshake step from the stored INST_ID.
     * With an empty id it sends a register request carrying the app language, the IMEI and the
     * redirect flag. With a stored id, for example "abc", it goes to logonToServer, whose Id reply
     * is handled by processId.
     */
    private void startGateSession() {
        if (mPoster == null) {
            updateConnection();
        }
        Logger.d("Start Gate Session");
        String instID = mSettings.getStringProperty(StringSettingKeys.INST_ID);
        if (StringUtils.isEmpty(instID)) {
            String imei = mSettings.getStringProperty(StringSettingKeys.IMEI);
            boolean redirected = mSettings.getBooleanProperty(BooleanSettingKeys.WAS_REDIRECTED);
            String appLang = PTTApp.getInstance().getPrioritySetting().getStringPrioritySetting(StringPrioritySettingKeys.CUSTOM_APP_LANGUAGE);
            sendSafeRequest(mProtocolFormatter.getRegisterRequest(appLang, imei, redirected));
        } else {
            logonToServer();
        }
    }

    /**
     * Synchronized on this, like onConnectivityChanged, so a stop cannot interleave with a
     * connectivity-driven rebuild. waitForQueue is passed through to stopPoster.
     */
    public void stopTransport(boolean waitForQueue) {
        Logger.d("Stop transport(waitForQueue=" + waitForQueue + ");");
        synchronized (this) {
            if (mPoster != null) {
                mPoster.stopPoster(waitForQueue);
                mPoster = null;
            }
        }
    }

    /**
     * With forceUpdate the stored hash for the type is replaced by an empty string. The reply
     * arrives as Group commands followed by a GroupHash command, and processGroupHash ends the
     * in-progress state.
     */
    public void requestGroups(GroupType type, boolean forceUpdate) {
        sendSafeRequest(mProtocolFormatter.getGroupsRequest(getLogin(), type, forceUpdate ? "" : getGroupsHash(type)));
        fireOperationInProgress();
    }

    /**
     * Sends the stored PTT contact hash unless forceUpdate empties it; the true argument selects
     * PTT contacts. Replies arrive as Cle and CleHash commands.
     */
    public void requestPTTContacts(boolean forceUpdate) {
        String stringProperty = mSettings.getStringProperty(StringSettingKeys.PTT_CONTACTS_HASH);
        sendSafeRequest(mProtocolFormatter.getContactsRequest(getLogin(), true, forceUpdate ? "" : stringProperty));
    }

    /**
     * The hash key follows the build variant, VK or FB, and the false argument selects native
     * contacts instead of PTT ones.
     */
    public void requestAllNativeContacts(boolean forceUpdate) {
        StringSettingKeys keys = PTTApp.isVKVersion() ? StringSettingKeys.VK_CONTACTS_HASH : StringSettingKeys.FB_CONTACTS_HASH;
        String stringProperty = mSettings.getStringProperty(keys);
        sendSafeRequest(mProtocolFormatter.getContactsRequest(getLogin(), false, forceUpdate ? "" : stringProperty));
    }

    /**
     * The reply is an RcDlgs command. processRecentDialogs handles it and ends the in-progress
     * state this call starts.
     */
    public void requestRecentContacts() {
        sendSafeRequest(mProtocolFormatter.getRecentContactsRequest(getLogin(), RECENT_CONTACTS_LIMIT));
        fireOperationInProgress();
    }

    /**
     * Needs a Poster, the history host stored by the "history" Feature command, a login and an
     * access token. If any one is missing, the method logs and returns before firing the
     * in-progress state. Otherwise it downloads one page of history for the group through
     * HistoryHandler.
     */
    public void loadHistoryPortion(long endTimestamp, short limit, Group group) {
        if (mPoster == null) {
            Logger.e("TransportManager loadHistoryPortion mPoster null");
            return;
        }

        String host = mSettings.getStringProperty(StringSettingKeys.HISTORY_SERVICE);
        if (StringUtils.isEmpty(host)) {
            Logger.e("TransportManager loadHistoryPortion host null");
            return;
        }

        String login = getLogin();
        if (StringUtils.isEmpty(login)) {
            Logger.e("TransportManager loadHistoryPortion login null");
            return;
        }

        String accessToken = getToken();
        if (StringUtils.isEmpty(accessToken)) {
            Logger.e("TransportManager loadHistoryPortion accessToken null");
            return;
        }

        fireOperationInProgress();

        // start value '0' requests the latest portion of history, bounded by endTimestamp and limit
        String url = mHistoryDownloader.formatHistoryURL(host, "80", login,
                "0", String.valueOf(endTimestamp), group.getId(), accessToken,
                String.valueOf(limit), "time", "desc");
        // The URL uses fixed port "80", requests at most limit entries up to endTimestamp, ordered
        // by "time" in "desc" order.
        mHistoryDownloader.download(url, new HistoryHandler(mStorage, this, mStorage.getMyself(), group.getId()));
    }

    /**
     * Messages are dropped unless the Poster reports an established session. processAuth later
     * resends unsent text messages from the last hour through sendPendingTextMessages.
     */
    public void sendMessage(Message msg) {
        if (mPoster == null || !mPoster.isSessionEstablished()) {
            Logger.d("no gate session. message skipped, would be send later");
            return;
        }
        sendSafeRequest(mProtocolFormatter.getSendMessageRequest(getLogin(), msg));
    }

    public void createGroup(Group group, List<Contact> friendsToInvite) {
        sendSafeRequest(mProtocolFormatter.getCreateGroupRequest(getLogin(), group, friendsToInvite));
    }

    public void createGroupFromNative(String groupId) {
        sendSafeRequest(mProtocolFormatter.getCreateGroupFromNativeRequest(getLogin(), groupId));
    }


    public void closeGroup(Group group) {
        sendSafeRequest(mProtocolFormatter.getCloseGroupRequest(getLogin(), group));
    }

    public void setTopic(Group group) {
        sendSafeRequest(mProtocolFormatter.getSetTopicRequest(getLogin(), group));
    }

    public void addParticipants(Group group, List<Contact> participants) {
        sendSafeRequest(mProtocolFormatter.getAddParticipantsRequest(getLogin(), group, participants));
    }

    /**
     * The group type follows the build variant, with an empty hash and the caller's offset and
     * limit. A Chat join whose type is not PTT goes to processChatActionJoinNative, which fires
     * the loaded contacts and the finished event.
     */
    public void requestGroupNativeParticipants(Group group, int offset, int limit) {
        GroupType type = PTTApp.isVKVersion() ? GroupType.VK_GROUP : GroupType.FACEBOOK_GROUP;
        sendSafeRequest(mProtocolFormatter.getGroupRosterRequest(getLogin(), group.getId(), type, "", offset, limit));
        fireOperationInProgress();
    }

    /**
     * The token bytes (platform default charset) are Base64-encoded without line breaks. An empty
     * token encodes to an empty string, which makes checkPushToken run its availability check.
     */
    public void sendPushToken(String pushToken) {
        String encodedPushToken = Base64.encodeToString(pushToken.getBytes(), Base64.NO_WRAP);
        sendSafeRequest(mProtocolFormatter.getUpdatePushTokenCommand(getLogin(), encodedPushToken));
        checkPushToken(encodedPushToken);
    }

    public void sendMuteGroupsList(List<String> groupIds) {
        sendSafeRequest(mProtocolFormatter.getUpdateMuteListCommand(getLogin(), groupIds));
    }

    public void sendPushOnlyFirstMessage(boolean firstOnly) {
        sendSafeRequest(mProtocolFormatter.getUpdateFirstOnlyPushNotificationCommand(firstOnly));
    }

    /**
     * Acts only when the encoded token is empty and the user has not suppressed the alert. A
     * message appears only if GCMHelper.checkIsGCMServiceAvailable throws. It goes to the active
     * activity's alert or, with no activity, to a toast from any thread.
     */
    private void checkPushToken(String encodedPushToken) {
        if (StringUtils.isEmpty(encodedPushToken)) {
            if (!mSettings.getBooleanProperty(BooleanSettingKeys.DO_NOT_SHOW_PUSH_NOT_AVAILABLE_ALERT)) {
                String pushNotAvailableMsg = null;
                try {
                    GCMHelper.checkIsGCMServiceAvailable();
                } catch (Throwable e) {
                    pushNotAvailableMsg = PTTApp.getInstance().getString(R.string.push_not_available_at_all_on_this_device);
                }
                if (StringUtils.isNotEmpty(pushNotAvailableMsg)) {
                    PTTBaseActivity activity = PTTApp.getInstance().getActiveActivity();
                    if (activity != null) {
                        activity.showPushNotAvailableAlert(pushNotAvailableMsg);
                    } else {
                        SafeToast.showToastAnyThread(pushNotAvailableMsg);
                    }
                }
            }
        }
    }

    public void logOut() {
        sendSafeRequest(mProtocolFormatter.getLogoutRequest(getLogin()));
    }

    public void unreg() {
        sendSafeRequest(mProtocolFormatter.getUnregRequest(getLogin()));
    }

    public boolean isAuthorized() {
        return mIsAuthorized;
    }

    public boolean isConnected() {
        return mPoster != null; // connected means has specfied and connect url, not exactly if connected (for reporting)
    }

    /**
     * The account id key follows the build variant. The value serves as the login in almost every
     * request formatted here.
     */
    public String getLogin() {
        return mSettings.getStringProperty(PTTApp.isVKVersion() ? StringSettingKeys.VK_ACCOUNT_ID : StringSettingKeys.FB_ACCOUNT_ID);
    }


    public void requestContactAvatar(String contactId) {
        sendSafeRequest(mProtocolFormatter.getContactAvatarRequest(contactId, getLogin()));
    }

    /**
     * Read by loadHistoryPortion and by the login request in processId.
     */
    private String getToken() {
        return mSettings.getStringProperty(PTTApp.isVKVersion() ? StringSettingKeys.VK_ACCOUNT_ACCESS_TOKEN : StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN);
    }

    /**
     * Writes an empty token, so loadHistoryPortion returns early and later logins send an empty
     * token until a new one is stored.
     */
    private void clearToken() {
        mSettings.setStringProperty(PTTApp.isVKVersion() ? StringSettingKeys.VK_ACCOUNT_ACCESS_TOKEN : StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN, "");
    }


    /**
     * Sends the Id request with the stored install id, IMEI and redirect flag; processId handles
     * the reply.
     */
    private void logonToServer() {
        String instID = mSettings.getStringProperty(StringSettingKeys.INST_ID);
        String imei = mSettings.getStringProperty(StringSettingKeys.IMEI);
        boolean redirected = mSettings.getBooleanProperty(BooleanSettingKeys.WAS_REDIRECTED);
        sendSafeRequest(mProtocolFormatter.getIdRequest(instID, imei, redirected));
    }

    /**
     * All sends funnel through here. A null Poster only logs, and any exception from sendRequest
     * is logged and swallowed, so callers cannot tell whether a command was queued.
     */
    private void sendSafeRequest(String cmd) {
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
     * Width and height both use PTTConstants.AVATAR_W_H.
     */
    private void sendAvatarOpts() {
        sendSafeRequest(mProtocolFormatter.getAvatarOptsRequest(PTTConstants.AVATAR_W_H, PTTConstants.AVATAR_W_H,
                true));
    }

    /**
     * Reads the current GCM token at session start and encodes it like sendPushToken, together
     * with the app language and the first-message-only push setting. checkPushToken then warns if
     * the token is empty.
     */
    private void sendModeOpts() {
        String pushToken = GCMHelper.getGCMServiceToken();
        String encodedPushToken = Base64.encodeToString(pushToken.getBytes(), Base64.NO_WRAP);
        String appLang = PTTApp.getInstance().getPrioritySetting().getStringPrioritySetting(StringPrioritySettingKeys.CUSTOM_APP_LANGUAGE);
        boolean pushFirstOnly = mSettings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_SHOW_FIRST_ONLY);
        sendSafeRequest(mProtocolFormatter.getModeOptsRequest(getLogin(), encodedPushToken, appLang, pushFirstOnly));
        checkPushToken(encodedPushToken);
    }

    /**
     * Runs on its own thread so the storage query does not block the caller. The cutoff is now
     * minus 60*60*1000 = 3,600,000 ms, one hour. Each message goes through sendMessage and is
     * skipped if the session is not established.
     */
    private void sendPendingTextMessages() {
        new Thread("sendPendingTextMessages") {
            @Override
            public void run() {
                // resend unsent text messages of the last hour
                List<Message> messages = mStorage.getUnsendMessages(MessageType.TEXT, System.currentTimeMillis() - 60 * 60 * 1000);
                Logger.v("unsent text messages: " + messages.size());
                for (Message msg : messages) {
                    sendMessage(msg);
                }
            }
        }.start();
    }

    private void processJoin(ProtocolCommand parsedCmd) {
    }

    private void processBye(ProtocolCommand parsedCmd) throws Exception {
    }

    /**
     * Stores delta = gate time − local time in LAST_GATE_DIFF, treating timeUTC as milliseconds.
     * Example: gate 1,000,500 and local 1,000,000 store 500. If the value cannot be parsed, the
     * previous delta stays.
     */
    private void processSrvInfo(ProtocolCommand parsedCmd) {
        // {cmd:"SrvInfo" timeUTC:"15XXXXX" srv-cid:"xxx" srv-sid:"xxx"}
        String timeUTC = parsedCmd.getTimeUTC();
        try {
            long ltime = Long.parseLong(timeUTC);
            long delta = ltime - System.currentTimeMillis();
            mSettings.setLongProperty(LongSettingKeys.LAST_GATE_DIFF, delta);
            Logger.i("GATE UTC time: " + ltime + ",  diff: " + delta + "ms");
        } catch (Exception e) {
            Logger.w("Can't parse timeUTC from GATE: " + timeUTC);
        }
    }

    private void processDlgSync(ProtocolCommand parsedCmd) {
    }

    private void processUserInfo(ProtocolCommand parsedCmd) {
    }

    /**
     * The local group is looked up once before dispatch. A null result means the group is unknown,
     * and actions other than join, setTopic and leave are ignored.
     */
    private void processChat(ProtocolCommand parsedCmd) {
        String action = parsedCmd.getStringParam("action");
        String groupId = parsedCmd.getStringParam("dlgid");

        long cmdTime = convertGateTimeToClient(parsedCmd.getTime());
        Group localGroup = mStorage.getGroup(groupId); // check if group already exist

        if ("join".equals(action)) {
            processChatActionJoin(parsedCmd, groupId, cmdTime, localGroup);

        } else if ("setTopic".equals(action)) {
            processChatSetTopic(parsedCmd, groupId, localGroup);
        } else if ("leave".equals(action)) {
            processChatActionLeave(parsedCmd, groupId, cmdTime, localGroup);

        }
    }

    /**
     * Needs a known group and an actorId. Removal relies on Contact.equals matching the list entry
     * with a contact built from actorId and nick. Only a successful removal updates the hash,
     * storage and listeners, requests a new group avatar and adds the leave system message.
     */
    private void processChatActionLeave(ProtocolCommand parsedCmd, String groupId, long cmdTime, Group localGroup) {
        if (localGroup != null && parsedCmd.hasParam("actorId")) {
            String removedUserNick = extractActorNick(parsedCmd);
            List<Contact> oldParticipants = localGroup.getParticipants();
            Contact removedUser = new Contact(parsedCmd.getStringParam("actorId"), removedUserNick);
            Logger.v("Participants before contact removal: " + oldParticipants);
            if (oldParticipants.remove(removedUser)) {
                Logger.v("Contact was removed from participants: " + removedUser);
                localGroup.setParticipants(oldParticipants);
                localGroup.setGroupHash(parsedCmd.getStringParam("hash"));
                mStorage.updateParticipants(localGroup);
                fireGroupContactsUpdated(localGroup);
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
     * The actor label starts as actorId, or "" without one. An actorNick parameter replaces it; if
     * that parameter is empty and an actorId exists, the stored contact's nick is used. Example:
     * actorId "u1" with actorNick "" and a stored nick "Ann" gives "Ann".
     */
    private void processChatSetTopic(ProtocolCommand parsedCmd, String groupId, Group localGroup) {
        if (localGroup != null) {
            long cmdTime = convertGateTimeToClient(parsedCmd.getTime());
            String topic = parsedCmd.getStringParam("topic");
            localGroup.setTopic(topic);
            mStorage.updateGroupTopic(groupId, topic);
            fireGroupTopicChanged(localGroup);

            String actorId = "";
            if (parsedCmd.hasParam("actorId")) {
                actorId = parsedCmd.getStringParam("actorId");
            }
            String actorNick = actorId;
            if (parsedCmd.hasParam("actorNick")) {
                actorNick = parsedCmd.getStringParam("actorNick");
                if (StringUtils.isEmpty(actorNick) && StringUtils.isNotEmpty(actorId)) {
                    Contact localContact = mStorage.getContact(actorId);
                    if (localContact != null) {
                        actorNick = localContact.getNick();
                    }
                }
            }

            Message sysMsg = MessageFactory.newSystemMessageTopicChanged(actorNick, topic, groupId, cmdTime);
            mStorage.addMessage(sysMsg);
            fireMessage(sysMsg);
        }
    }

    /**
     * parseContactType maps "fb" and "vk" to native types. Any other string, including an unknown
     * one, counts as PTT.
     */
    private void processChatActionJoin(ProtocolCommand parsedCmd, String groupId, long cmdTime, Group localGroup) {
        ContactType type = parseContactType(parsedCmd.getStringParam("type"));
        if (type == ContactType.PTT) {
            processChatActionJoinPTT(parsedCmd, groupId, cmdTime, localGroup);
        } else { // native
            processChatActionJoinNative(type, parsedCmd);
        }
    }

    /**
     * An unknown group is created as a PTT group from the optional topic, ids and privilege
     * (default "1"). For a known group, only a command with ids changes participants, type and
     * hash. After either branch a group avatar is requested and the group leaves the pending
     * roster list.
     */
    private void processChatActionJoinPTT(ProtocolCommand parsedCmd, String groupId, long cmdTime, Group localGroup) {
        String hash = "";
        if (parsedCmd.hasParam("hash")) {
            hash = parsedCmd.getStringParam("hash");
        }
        if (localGroup == null) {
            String topic = "";
            if (parsedCmd.hasParam("topic")) {
                topic = parsedCmd.getStringParam("topic");
            }

            List<Contact> participants = new ArrayList<>();
            if (parsedCmd.hasParam("ids")) {
                participants = parseParticipants(URLHelper.decode(parsedCmd.getStringParam("ids")), null);
            }

            String privilegeStr = parsedCmd.hasParam("privilege") ? parsedCmd.getStringParam("privilege") : "1";
            // Integer.valueOf throws on a non-numeric privilege. onCommand catches that and the
            // whole command is dropped.
            localGroup = new Group(groupId, GroupType.PTT_GROUP,
                    participants, topic, cmdTime, "", hash, Integer.valueOf(privilegeStr), 0, false, 0, "");

            mStorage.addGroup(localGroup); // add new group to storage
            fireGroupCreated(localGroup);

        } else { // update existing ptt group
            if (parsedCmd.hasParam("ids")) {
                // The message count decides whether a system message is added: an empty group gets
                // none.
                int msgCountInGroup = mStorage.getMessagesCountForGroup(localGroup.getId());
                List<Contact> newParticipants = parseParticipants(URLHelper.decode(parsedCmd.getStringParam("ids")), localGroup);
                List<Contact> oldParticipants = localGroup.getParticipants();
                // The subtraction result drives the join or added system message; a null or empty
                // result skips it.
                List<Contact> newPeople = LangUtils.subtract(newParticipants, oldParticipants);
                String adminNick = extractActorNick(parsedCmd);
                // A null actor nick from extractActorNick suppresses the system message, but
                // participants are still updated below.
                if (StringUtils.isNotEmpty(adminNick)) {
                    if (msgCountInGroup > 0) { // if group already contains messages - add system message
                        if (newPeople != null && newPeople.size() > 0) { // if somebody joined to group
                            Message sysMessage;
                            if (localGroup.isNativeBased()) {
                                // user joined group from external: convert group type and save as system message "X,Y joined to the chat"
                                sysMessage = MessageFactory.newSystemMessageJoinChat(newPeople, groupId, cmdTime);
                            } else {
                                // system message "X added Y, Z"
                                sysMessage = MessageFactory.newSystemMessageAddedToChat(adminNick, newPeople, groupId, cmdTime);
                            }
                            mStorage.addMessage(sysMessage);
                            fireMessage(sysMessage);
                        }
                    }
                }

                // Any existing group that gets ids is turned into a PTT group, including one that
                // was native-based.
                localGroup.setType(GroupType.PTT_GROUP);
                mStorage.updateGroupType(localGroup);
                localGroup.setParticipants(newParticipants);
                localGroup.setGroupHash(hash);
                mStorage.updateParticipants(localGroup);
                fireGroupContactsUpdated(localGroup);
            }
        }
        sendSafeRequest(mProtocolFormatter.getGroupAvatarRequest(localGroup.getId(), parsedCmd.getLgn()));
        mGroupsToLoadContacts.remove(localGroup);
        // This also fires when the list was already empty, such as a join the server sent without
        // a roster request from storeGroups.
        if (mGroupsToLoadContacts.isEmpty()) {
            fireOperationFinished();
        }

    }

    /**
     * Native joins only report contacts and change no storage. A missing ids parameter reports an
     * empty list, and the operation is marked finished either way.
     */
    private void processChatActionJoinNative(ContactType type, ProtocolCommand parsedCmd) {
        if (parsedCmd.hasParam("ids")) {
            List<Contact> newParticipants = parseNativeParticipants(type, URLHelper.decode(parsedCmd.getStringParam("ids")));
            fireNativeContactsLoaded(newParticipants);
        } else {
            fireNativeContactsLoaded(new ArrayList<Contact>());
        }
        fireOperationFinished();
    }

    /**
     * Resolution order: a non-empty actorNick parameter, then the nick of the stored contact for a
     * non-empty actorId, otherwise null.
     */
    private String extractActorNick(ProtocolCommand parsedCmd) {
        if (parsedCmd.hasParam("actorNick")) {
            String stringParam = parsedCmd.getStringParam("actorNick");
            if (StringUtils.isNotEmpty(stringParam)) {
                return stringParam;
            }
        }
        if (parsedCmd.hasParam("actorId")) {
            String actorId = parsedCmd.getStringParam("actorId");
            if (StringUtils.isNotEmpty(actorId)) {
                Contact actor = mStorage.getContact(actorId);
                if (actor != null) {
                    return actor.getNick();
                }
            }
        }
        return null;
    }


    /**
     * With a group, new contacts are appended to that group's own participant list; without one,
     * to a fresh list. All parsed id/nick pairs update stored contacts first. A pair is added only
     * if it is not myself and indexOf finds no equal entry, and Hashtable iteration order is
     * unspecified.
     */
    private List<Contact> parseParticipants(String rawContactsData, Group group) {
        List<Contact> participants;
        if (group != null) {
            participants = group.getParticipants();
        } else {
            participants = new ArrayList<>();
        }

        Hashtable<String, String> contacts = ExtOptsParser.parseIds(rawContactsData);

        mStorage.updateContacts(contacts);

        Contact myself = mStorage.getMyself();
        for (Map.Entry<String, String> entry : contacts.entrySet()) {
            Contact c = new Contact(entry.getKey(), entry.getValue());
            if (!c.equals(myself) && participants.indexOf(c) == -1) {
                participants.add(c);
            }
        }

        return participants;
    }

    /**
     * Unlike parseParticipants, this neither writes contacts to storage nor filters out myself or
     * duplicates; each pair becomes a contact of the given type.
     */
    private List<Contact> parseNativeParticipants(ContactType type, String rawContactsData) {
        List<Contact> participants = new ArrayList<Contact>();
        Hashtable<String, String> contacts = ExtOptsParser.parseIds(rawContactsData);
        for (Map.Entry<String, String> entry : contacts.entrySet()) {
            participants.add(new Contact(entry.getKey(), entry.getValue(), type, false));
        }

        return participants;
    }

    /**
     * The Id reply has two forms. With "inst", a non-empty id is stored and the Id request is sent
     * again. With "sid", the session id is set, login is sent only for an established session with
     * a non-empty id, and the history feature, mode and avatar option requests follow regardless.
     * A reply with neither does nothing.
     */
    private void processId(ProtocolCommand parsedCmd) {
        String instID = null;

        if (parsedCmd.hasParam("inst")) {
            instID = parsedCmd.getInstId();
            if (instID != null && !instID.equals(""))
                mSettings.setStringProperty(StringSettingKeys.INST_ID, instID);
            logonToServer();
        } else if (parsedCmd.hasParam("sid")) { // register new session (if needed)
            mPoster.setSessionID(parsedCmd.getStringParam("sid"));

            if (mPoster.isSessionEstablished() && StringUtils.isNotEmpty(mPoster.getSessionID())) {
                String cleHash = mSettings.getStringProperty(StringSettingKeys.PTT_CONTACTS_HASH);

                String accessToken = getToken();
                sendSafeRequest(mProtocolFormatter.getLoginRequest(getLogin(), cleHash, accessToken));
            }

            sendSafeRequest(mProtocolFormatter.getHistoryFeatureRequest());
            sendModeOpts();
            sendAvatarOpts();
        }
    }

    private void processTransp(ProtocolCommand parsedCmd) {
    }

    /**
     * Order matters: the contact hash is saved, then the mute list and pending texts are sent, and
     * only then is the manager marked authorized and listeners told that the connection succeeded.
     */
    private void processAuth(ProtocolCommand parsedCmd) {
        if (parsedCmd.hasParam("clehash")) {
            String hash = parsedCmd.getStringParam("clehash");
            mSettings.setStringProperty(StringSettingKeys.PTT_CONTACTS_HASH, hash);
        }

        sendSafeRequest(mProtocolFormatter.getUpdateMuteListCommand(getLogin(), mStorage.getMuteGroups()));
        sendPendingTextMessages();

        mIsAuthorized = true;
        fireConnectionSucceded();
    }

    /**
     * A contact is buffered only when both id and nick are present. The type is read per command,
     * so the end command's type decides where all buffered contacts are merged; a copy is merged
     * before the buffer is cleared.
     */
    private void processCle(ProtocolCommand parsedCmd) {
        if (parsedCmd.hasParam("type")) {
            ContactType type = parseContactType(parsedCmd.getStringParam("type"));
            if (parsedCmd.hasParam("id") && parsedCmd.hasParam("nick")) {
                Contact cle = new Contact(parsedCmd.getId(), parsedCmd.getNick(), type, true);
                mContactsToSave.add(cle);
            }

            if (parsedCmd.hasParam("end") && parsedCmd.getEnd()) {
                mStorage.mergeContacts(type, new ArrayList<>(mContactsToSave));
                fireContactsUpdated(type);
                mContactsToSave.clear();
            }
        }
    }

    /**
     * Types other than "ptt", "fb" and "vk" are ignored, and the comparison is case-sensitive.
     */
    private void processCleHash(ProtocolCommand parsedCmd) {
        if (parsedCmd.hasParam("type") && parsedCmd.hasParam("clehash")) {
            String type = parsedCmd.getStringParam("type");
            String hash = parsedCmd.getStringParam("clehash");
            if (type.equals("ptt")) {
                mSettings.setStringProperty(StringSettingKeys.PTT_CONTACTS_HASH, hash);
            } else if (type.equals("fb")) {
                mSettings.setStringProperty(StringSettingKeys.FB_CONTACTS_HASH, hash);

            } else if (type.equals("vk")) {
                mSettings.setStringProperty(StringSettingKeys.VK_CONTACTS_HASH, hash);

            }
        }
    }

    /**
     * Acts only when "tr" is present and the login in the command equals the current login; it
     * then disconnects and fires the unregister acknowledgement.
     */
    private void processUnregAck(ProtocolCommand parsedCmd) {
        if (parsedCmd.hasParam("tr") && parsedCmd.hasParam("lgn") && StringUtils.equals(parsedCmd.getLgn(), getLogin())) {
            disconnect();
            fireUnregAck();
        }
    }

    private void processAlert(ProtocolCommand parsedCmd) {
        if (parsedCmd.hasParam("msg")) {
            fireAlert(parsedCmd.getMsg());
        }
    }

    /**
     * Needs type and clehash, though the hash is not stored here. Only an unknown id is added, as
     * a PTT contact, but listeners are notified in both cases.
     */
    private void processAdd(ProtocolCommand parsedCmd) {
        // {cmd:"Add" var id:"sip:1111@ptt"  nick:"Yoda" orig:"pcs" var cleStatus:"pnd" status:"subscribe"}
        // {cmd:"Add" var id:"sip:1111@ptt"  nick:"Yoda" orig:"pcs" var cleStatus:"accepted" status:"on"}
        if (parsedCmd.hasParam("type") && parsedCmd.hasParam("clehash")) {
            Contact cle = mStorage.getContact(parsedCmd.getId());
            if (cle == null) {
                Contact newContact = new Contact(parsedCmd.getId(), parsedCmd.getNick(), ContactType.PTT);
                mStorage.addContact(newContact);
            }
            fireContactsUpdated(ContactType.PTT);
        }
    }

    /**
     * Removal uses a contact built from the id alone, and listeners are told the PTT contacts
     * changed.
     */
    private void processRem(ProtocolCommand parsedCmd) {
        // {cmd:"Rem" id:"sip:1111@ptt" var clehash:"EFD279DAA0E903F9ED8AE603992B781E"}
        if (parsedCmd.hasParam("type") && parsedCmd.hasParam("clehash")) {
            Contact cle = new Contact(parsedCmd.getId());
            mStorage.removeContact(cle);
            fireContactsUpdated(ContactType.PTT);
        }
    }

    private void processSt(ProtocolCommand parsedCmd) {
    }

    /**
     * Handles a message only when it has both msgId and id. The type is voice only when msgType is
     * exactly "voice". Direction comes from getDirection, and status and st come from the decoded
     * extOpts.
     */
    private void processMsg(ProtocolCommand parsedCmd) {
        // receive text message, current voice message or voice message status
        // {cmd:"Msg" id:"39XXXXX@fake" text:"тест1" var msgType:"voice" dlgType:"ptt" dlgid:"39XXXXX@fake" msgId:"1426323938559" seq:"0" t:"1426323938"}

        if (parsedCmd.hasParam("msgId") && parsedCmd.hasParam("id")) {
            String msgId = parsedCmd.getMsgId();
            MessageType type;
            if (parsedCmd.hasParam("msgType") && parsedCmd.getStringParam("msgType").equals("voice"))
                type = MessageType.VOICE;
            else
                type = MessageType.TEXT;

            MessageDirection direction;
            if (parsedCmd.getDirection())
                direction = MessageDirection.INCOMING;
            else
                direction = MessageDirection.OUTGOING;

            String status = "";
            String st = "";
            if (parsedCmd.hasParam("extOpts")) {
                Map<String, String> options = ExtOptsParser.parseToHashtable(parsedCmd.getExtOpts());
                status = options.get("status");
                st = options.get("st");
            }

            // Without extOpts, status stays "", so a voice command matches neither branch and is
            // ignored. Text messages, or voice messages with status "start", create the message;
            // "complete" or "incomplete" only update the voice status.
            if (type == MessageType.TEXT || status.equals("start")) { // process text or create new voice message
                Contact cle = mStorage.getContact(parsedCmd.getId());
                if (cle == null) {
                    String nick = parsedCmd.hasParam("nick") ? parsedCmd.getNick() : "";
                    cle = new Contact(parsedCmd.getId(), nick);
                    mStorage.addContact(cle);
                }

                // check if message already exist
                if (!mStorage.isMessageExist(msgId)) {
                    long msgTime = convertGateTimeToClient(parsedCmd.getTime());
                    Message msg = new Message(msgId, cle, (type == MessageType.TEXT) ? parsedCmd.getText() : "",
                            parsedCmd.getDlgID(), msgTime, type, direction, "push".equals(st));

                    // allways set incomming messages as sent to be able to get them as incomming by ping in the future
                    msg.setSendStatus(true);

                    // The notification is built with the stored unread total plus one, before the
                    // message is saved. Example: 4 stored unread gives a counter of 5.
                    int unreadCounter = mStorage.getTotalUnreadCounter();
                    Group group = mStorage.getGroup(msg.getGroupId());
                    unreadCounter++;
                    NotificationCenter.getInstance().createNewMessageNotification(unreadCounter,
                            msg, group, mSettings);
                    mStorage.addMessageSync(msg);
                    fireMessage(msg);
                }
                sendSafeRequest(mProtocolFormatter.getMsgAckRequest(getLogin(), msgId));

            } else if (status.equals("complete") || status.equals("incomplete")) { // update voice message status
                MessageVoiceStatus voiceStatus = status.equals("complete") ? MessageVoiceStatus.COMPLETE : MessageVoiceStatus.INCOMPLETE;
                mStorage.setMessageVoiceStatus(msgId, voiceStatus);
                fireMessageVoiceStatusChanged(msgId, voiceStatus);
            }
        }
    }

    /**
     * A gate time of 0 means now on the local clock. Otherwise the stored delta from
     * processSrvInfo is subtracted. Example: gate 1,000,500 with delta 500 gives 1,000,000.
     */
    public long convertGateTimeToClient(long gateTime) {
        return gateTime == 0 ? System.currentTimeMillis() : (gateTime - mSettings.getLongProperty(LongSettingKeys.LAST_GATE_DIFF));
    }

    /**
     * Marks the outgoing message as sent and notifies listeners; a command without msgId is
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
     * Code 30 clears INST_ID, so the restart below sends a register request. Code 41 blocks this
     * thread for 30 s before restarting. Code 120 only flips GCM registration and returns without
     * restarting or reporting failure. Every other code, including 30 and 41, restarts the
     * session, fires connectionFailed and clears authorization.
     */
    private void processErr(ProtocolCommand parsedCmd) throws Exception {
        // this is critical error, retry is enough
        byte errorCode = parsedCmd.getCode();
        Logger.e(">>> Gate ERROR received. Code " + errorCode + " Description: " + parsedCmd.getDesc());
        if (errorCode == 30) {
            // clear cached inst ID to let server assign new
            mSettings.setStringProperty(StringSettingKeys.INST_ID, "");
        } else if (errorCode == 41) {
            try {
                Logger.i("Received system overload error from server, sleeping (ms): 30000");
                Thread.sleep(30000L);
            } catch (InterruptedException iex) { /* empty */ }
        } else if (errorCode == 120) {
            // push registration error: unregister if registered, otherwise register
            if (GCMHelper.isGCMServiceRegistered()) {
                Logger.d("unregistering from Push Service");
                PTTApp.getInstance().getPrioritySetting().setBooleanPrioritySetting(BooleanPrioritySettingKeys.REQUEST_PUSH_TOKEN_AFTER_PUSH_TOKEN_UNREGISTERED, true);
                GCMHelper.unregisterInGCMService();
                return;
            } else {
                Logger.d("No existing push registration. Registering in Push Service");
                GCMHelper.registerInGCMService();
                return;
            }
        }

        startGateSession();
        fireConnectionFailed(errorCode);
        mIsAuthorized = false;
    }

    /**
     * A missing code stays 0 and matches no branch. Code 41 sleeps 30 s without reconnecting.
     * Codes 19 and 21 clear the token and disconnect. Code 10 shows a single toast. Code 53
     * restarts like the processErr fallback. Any other code is ignored.
     */
    private void processFail(ProtocolCommand parsedCmd) {
        byte code = 0;
        if (parsedCmd.hasParam("code")) {
            // check if problem with token.
            code = parsedCmd.getCode();
        }
        if (code == 41) {
            try {
                Logger.i("Received system overload fail from server, sleeping (ms): 30000");
                Thread.sleep(30000L);
            } catch (InterruptedException iex) { /* empty */ }
        } else if (code == 19 || code == 21) {
            // Token has expired or invalid for user.
            // Нужно вывести диалоговое окно, которое говорит текст, объясняющий проблему с токено
            doProcessInvalidToken();

        } else if (code == 10) {
            // external error
            if (!mExternalErrorToastShown) {
                SafeToast.showToastAnyThread(ag.shape.groupvox.base.core.PTTApp.getInstance().getString(R.string.gate_external_error));
                mExternalErrorToastShown = true;
            }
        } else if (code == 53) {
            startGateSession();
            fireConnectionFailed((byte) 53);
            mIsAuthorized = false;
        }
    }

    /**
     * The token is cleared before disconnecting, so any later session attempt logs in with an
     * empty token. The user sees the activity's alert or, with no activity, a toast.
     */
    private void doProcessInvalidToken() {
        clearToken();
        disconnect();

        PTTBaseActivity activity = PTTApp.getInstance().getActiveActivity();
        if (activity != null) {
            activity.showFBTokenExpiredAlert();
        } else {
            SafeToast.showToastAnyThread(ag.shape.groupvox.base.core.PTTApp.getInstance().getString(R.string.fb_token_has_expired_message));
        }
    }


    private void processRdr(ProtocolCommand parsedCmd) {
    }

    /**
     * Requests the avatar when the contact is unknown or its stored avatar hash differs from the
     * announced one.
     */
    private void processAvatarHash(ProtocolCommand parsedCmd) {
        String hash = parsedCmd.getStringParam("hash");

        String id = parsedCmd.getId();
        String lgn = parsedCmd.getLgn();

        Contact cle = mStorage.getContact(id);
        if (cle == null || !hash.equals(cle.getAvatarHash()))
            sendSafeRequest(mProtocolFormatter.getContactAvatarRequest(id, lgn));
    }

    /**
     * Keeps the Poster's base URL up to the first ':' to drop a port, for example
     * "gate.example:8080" → "gate.example", then fixes the port at "80". Missing id or dlgid
     * become "", and the AvatarHandler stores the download.
     */
    private void processAvatarReady(ProtocolCommand parsedCmd) {
        String host = mPoster.getBaseUrl();
        if (host.indexOf(':') >= 0) { // remove port from host, if have
            host = host.substring(0, host.indexOf(':'));
        }

        String url = mProtocolFormatter.getAvatarURL(host, "80", mPoster.getSessionID(), parsedCmd.getLgn(),
                parsedCmd.hasParam("id") ? parsedCmd.getId() : "", parsedCmd.hasParam("dlgid") ? parsedCmd.getDlgID() : "");

        mAvatarDownloader.download(url, new AvatarHandler(mStorage, this));
    }

    /**
     * Only the url parameter is forwarded to listeners; any port in the command is not read here.
     */
    private void processGoTo(ProtocolCommand parsedCmd) throws Exception {
        // '{cmd:'GoTo' url:'gate2.example' port:'80}'
        if (parsedCmd.hasParam("url")) {
            fireGoTo((String) parsedCmd.getParam("url"));
        }
    }

    private void processParamsCommand(ProtocolCommand parsedCmd) throws Exception {
    }

    /**
     * extOpts is decoded and parsed into key=value options. Each URL value may list several
     * alternatives separated by spaces, and one is picked at random. Example: "a b c" gives
     * nextInt(3) and an index from 0 to 2. Other feature names are ignored.
     */
    private void processFeatureCommand(ProtocolCommand parsedCmd) throws Exception {
        // {cmd:"Feature" name:"mediaServers" extOpts:"uploadUrl%3Dhttp%3A%2F%2Fgate-03.example%3A20080%2FuploadFile%0AdownloadUrl%3Dhttp%3A%2F%2Fgate-03.example%3A20080%2FdownloadFile"}
        // {cmd:"Feature" name:"history" extOpts:"url%3Dhttp%3A%2F%2Fgate-03.example%3A20081%2Fget-history"}
        String name = "";
        if (parsedCmd.hasParam("name"))
            name = (String) parsedCmd.getParam("name");

        if ("mediaServers".equalsIgnoreCase(name)) {
            String extOpt = Utils.decode(parsedCmd.getExtOpts());
            Map<String, String> options = ExtOptsParser.parseToHashtable(extOpt);
            if (options.containsKey("uploadUrl")) {
                String[] values = options.get("uploadUrl").split(" ");
                String value = values[new Random().nextInt(values.length)];
                mSettings.setStringProperty(StringSettingKeys.MEDIA_SERVICE_UPLOAD, value);
            }
            if (options.containsKey("downloadUrl")) {
                String[] values = options.get("downloadUrl").split(" ");
                String value = values[new Random().nextInt(values.length)];
                mSettings.setStringProperty(StringSettingKeys.MEDIA_SERVICE_DOWNLOAD, value);
            }
        } else if ("history".equalsIgnoreCase(name)) {
            String extOpt = Utils.decode(parsedCmd.getExtOpts());
            Map<String, String> options = ExtOptsParser.parseToHashtable(extOpt);
            if (options.containsKey("url")) {
                String[] values = options.get("url").split(" ");
                String value = values[new Random().nextInt(values.length)];
                mSettings.setStringProperty(StringSettingKeys.HISTORY_SERVICE, value);
            }
        }
    }

    /**
     * Unknown type strings count as PTT. A group is buffered only with id and name; privilege
     * defaults to "1", count to "-1" and desc to "". Non-numeric privilege or count throws, and
     * onCommand drops the command. End flags are tracked only for FB, VK, PTT and VK recommended
     * groups.
     */
    private void processGroup(ProtocolCommand parsedCmd) {
        if (parsedCmd.hasParam("type")) {
            GroupType type = parseGroupType(parsedCmd.getStringParam("type"));
            // if have this mandatory data => collect it for storage
            if (parsedCmd.hasParam("id") && parsedCmd.hasParam("name")) {

                String name = parsedCmd.getStringParam("name");
                String avatarHash = "";
                if (parsedCmd.hasParam("avatarHash"))
                    avatarHash = parsedCmd.getStringParam("avatarHash");

                String privilege = "1";
                if (parsedCmd.hasParam("privilege"))
                    privilege = parsedCmd.getStringParam("privilege");

                String count = "-1";
                if (parsedCmd.hasParam("count"))
                    count = parsedCmd.getStringParam("count");

                String desc = "";
                if (parsedCmd.hasParam("desc"))
                    desc = parsedCmd.getStringParam("desc");

                Group group = new Group(parsedCmd.getId(), type, new ArrayList<Contact>(), name, convertGateTimeToClient(parsedCmd.getTime()),
                        avatarHash, parsedCmd.getStringParam("hash"), Integer.valueOf(privilege), 0, false, Integer.parseInt(count), desc);
                mGroupsToSave.add(group);
            }

            if (parsedCmd.hasParam("end") && parsedCmd.getEnd()) {
                if (type == GroupType.FACEBOOK_GROUP) {
                    mFBGroupEnd = true;
                } else if (type == GroupType.VK_GROUP) {
                    mVKGroupEnd = true;
                } else if (type == GroupType.PTT_GROUP) {
                    mPTTGroupEnd = true;
                } else if (type == GroupType.VK_RECOMMENDED) {
                    mVKRecommendedGroupEnd = true;
                }
            }
        }
    }

    /**
     * For PTT, FB and VK, groups are stored only when the stream ended and the hash differs from
     * the saved one; otherwise the operation just finishes. VK recommended groups skip the hash
     * comparison. The end flag is always reset and the new hash saved. Event types do nothing
     * here.
     */
    private void processGroupHash(ProtocolCommand parsedCmd) {
        GroupType type = parseGroupType(parsedCmd.getStringParam("type"));
        String groupHash = parsedCmd.getStringParam("grouphash");

        if (type == GroupType.PTT_GROUP) {
            if (mPTTGroupEnd && !groupHash.equals(getGroupsHash(GroupType.PTT_GROUP))) {
                storeGroups(parsedCmd);
            } else {
                fireOperationFinished();
            }

            mPTTGroupEnd = false;
            setGroupsHash(GroupType.PTT_GROUP, groupHash);
        } else if (type == GroupType.FACEBOOK_GROUP) {
            if (mFBGroupEnd && !groupHash.equals(getGroupsHash(GroupType.FACEBOOK_GROUP))) {
                storeGroups(parsedCmd);
            } else {
                fireOperationFinished();
            }
            mFBGroupEnd = false;
            setGroupsHash(GroupType.FACEBOOK_GROUP, groupHash);
        } else if (type == GroupType.VK_GROUP) {
            if (mVKGroupEnd && !groupHash.equals(getGroupsHash(GroupType.VK_GROUP))) {
                storeGroups(parsedCmd);
            } else {
                fireOperationFinished();
            }
            mVKGroupEnd = false;
            setGroupsHash(GroupType.VK_GROUP, groupHash);
        } else if (type == GroupType.VK_RECOMMENDED) {
            if (mVKRecommendedGroupEnd) {
                storeGroups(parsedCmd);
            } else {
                fireOperationFinished();
            }
            mVKRecommendedGroupEnd = false;
            setGroupsHash(GroupType.VK_RECOMMENDED, groupHash);
        }
    }

    /**
     * Every new recent contact is typed VK. A stored contact is reused unless it is PTT or myself,
     * in which case it is skipped. Storage is filled only when ids exist, but listeners and the
     * finished event fire even with an empty list.
     */
    private void processRecentDialogs(ProtocolCommand parsedCmd) {
        ContactType contactType = ContactType.VK;

        List<Contact> recentUsers = new ArrayList<Contact>();
        if (parsedCmd.hasParam("ids")) {
            String ids = URLHelper.decode(parsedCmd.getStringParam("ids"));
            List<Pair<String, String>> recentIds = ExtOptsParser.parseIdsAsList(ids);
            for (Pair<String, String> pair : recentIds) {
                String contactId = pair.first;
                String contactNick = pair.second;
                Logger.v("processing recent contact with nick: " + contactNick);
                Contact existedContact = mStorage.getContact(contactId);
                if (existedContact != null) {
                    if (existedContact.getType() != ContactType.PTT && existedContact.getType() != ContactType.MYSELF) {
                        Logger.v("will use recent as existent, type: " + existedContact.getType());
                        recentUsers.add(existedContact);
                    } else {
                        Logger.v("recent contact is already in PTT, skipping: " + existedContact);
                    }
                } else {
                    Logger.v("will use recent as new: ");
                    recentUsers.add(new Contact(contactId, contactNick, contactType));
                }
            }
            mStorage.fillRecentContacts(recentUsers);
        }
        fireRecentContactsChanged(contactType, recentUsers);
        fireOperationFinished();
    }

    /**
     * The type is parsed again from the GroupHash command, and a copy of the buffer is merged.
     * Each PTT group gets a roster request with its hash and -1/-1 paging and is tracked until its
     * join arrives. VK groups get avatar requests. The finished event fires here even while PTT
     * rosters are still pending.
     */
    private void storeGroups(ProtocolCommand parsedCmd) {
        GroupType type = parseGroupType(parsedCmd.getStringParam("type"));

        mStorage.mergeGroups(type, new ArrayList<>(mGroupsToSave));
        fireGroupsUpdated(type);

        if (type == GroupType.PTT_GROUP) {
            for (Group gr : mGroupsToSave) {
                // after all PTT group are updated - send request for all PTT group contacts
                sendSafeRequest(mProtocolFormatter.getGroupRosterRequest(parsedCmd.getLgn(), gr.getId(),
                        GroupType.PTT_GROUP, gr.getGroupHash(), -1, -1));
                mGroupsToLoadContacts.add(gr);
            }
            mGroupsToSave.clear();

        } else if (type == GroupType.VK_GROUP || type == GroupType.VK_RECOMMENDED) {
            // for each received VK group send group avatar request
            for (Group gr : mGroupsToSave) {
                sendSafeRequest(mProtocolFormatter.getGroupAvatarRequest(gr.getId(), parsedCmd.getLgn()));
            }
            mGroupsToSave.clear();
        }
        mGroupsToSave.clear();
        fireOperationFinished();
    }

    /**
     * Reconnects to the address URLProvider derives from settings.
     */
    @Override
    public void redirect() {
        redirect(URLProvider.getConnectAddress(mSettings));
    }

    /**
     * The current Poster is stopped without waiting, a new one starts on the given url and the
     * handshake begins at once. WAS_REDIRECTED is set afterwards, so only later register or Id
     * requests carry the redirected flag.
     */
    public void redirect(String url) {
        stopTransport(false);

        mPoster = new Poster(mSettings, mGateListener, url);
        mPoster.posterStart();

        startGateSession();

        mSettings.setBooleanProperty(BooleanSettingKeys.WAS_REDIRECTED, true);

    }

    /**
     * Each new connection restarts the handshake from the stored INST_ID.
     */
    @Override
    public void onConnected() {
        startGateSession();
    }

    /**
     * Matching on the command name is exact and case-sensitive. Any exception from parsing or from
     * a handler is logged and the command dropped, so one bad command does not stop later ones.
     * Nop returns before any handler runs.
     */
    @Override
    public void onCommand(String command) {
        try {
            ProtocolCommand parsedCmd = new ProtocolCommand(command);
            String cmdName = parsedCmd.getName();
            Logger.d("* From gate: " + parsedCmd);
            if ("Id".equals(cmdName)) {
                processId(parsedCmd);
            } else if ("Transp".equals(cmdName)) {
                processTransp(parsedCmd);
            } else if ("Auth".equals(cmdName)) {
                processAuth(parsedCmd);
            } else if ("Cle".equals(cmdName)) {
                processCle(parsedCmd);
            } else if ("St".equals(cmdName)) {
                processSt(parsedCmd);
            } else if ("Msg".equals(cmdName)) {
                processMsg(parsedCmd);
            } else if ("MsgAck".equals(cmdName)) {
                processMsgAck(parsedCmd);
            } else if ("Err".equals(cmdName)) {
                processErr(parsedCmd);
            } else if ("Fail".equals(cmdName)) {
                processFail(parsedCmd);
            } else if ("Rdr".equals(cmdName)) {
                processRdr(parsedCmd);
            } else if ("AvatarHash".equals(cmdName)) {
                processAvatarHash(parsedCmd);
            } else if ("AvatarReady".equals(cmdName)) {
                processAvatarReady(parsedCmd);
            } else if ("GoTo".equals(cmdName)) {
                processGoTo(parsedCmd);
            } else if ("Params".equals(cmdName)) {
                processParamsCommand(parsedCmd);
            } else if ("Feature".equals(cmdName)) {
                processFeatureCommand(parsedCmd);
            } else if ("SrvInfo".equals(cmdName)) {
                processSrvInfo(parsedCmd);
            } else if ("DlgSync".equals(cmdName)) {
                processDlgSync(parsedCmd);
            } else if ("Nop".equals(cmdName)) {
                return; // skip Nop
            } else if ("Join".equals(cmdName)) {
                processJoin(parsedCmd);
            } else if ("Bye".equals(cmdName)) {
                processBye(parsedCmd);
            } else if ("CleHash".equals(cmdName)) {
                processCleHash(parsedCmd);
            } else if ("UserInfo".equals(cmdName)) {
                processUserInfo(parsedCmd);
            } else if ("Group".equals(cmdName)) {
                processGroup(parsedCmd);
            } else if ("GroupHash".equals(cmdName)) {
                processGroupHash(parsedCmd);
            } else if ("Chat".equals(cmdName)) {
                processChat(parsedCmd);
            } else if ("Add".equals(cmdName)) {
                processAdd(parsedCmd);
            } else if ("Rem".equals(cmdName)) {
                processRem(parsedCmd);
            } else if ("Alert".equals(cmdName)) {
                processAlert(parsedCmd);
            } else if ("UnregAck".equals(cmdName)) {
                processUnregAck(parsedCmd);
            } else if ("RcDlgs".equals(cmdName)) {
                processRecentDialogs(parsedCmd);
            } else {

                Logger.e(" Unknown Command: " + command);
            }
        } catch (Exception ex) {
            Logger.e("Error parsing command: " + command, ex);
        }
    }

    /**
     * The error code is not used; listeners are told a connection is in progress and authorization
     * is reset.
     */
    @Override
    public void onError(byte errorCode) {
        fireConnecting();
        mIsAuthorized = false;
    }

    /**
     * Types without their own settings key, such as the event types, yield "".
     */
    private String getGroupsHash(GroupType type) {
        return type == GroupType.PTT_GROUP ? mSettings.getStringProperty(StringSettingKeys.PTT_GROUPS_HASH) :
                type == GroupType.FACEBOOK_GROUP ? mSettings.getStringProperty(StringSettingKeys.FB_GROUPS_HASH) :
                        type == GroupType.VK_GROUP ? mSettings.getStringProperty(StringSettingKeys.VK_GROUPS_HASH) :
                                type == GroupType.VK_RECOMMENDED ? mSettings.getStringProperty(StringSettingKeys.VK_RECOMMENDED_HASH) : "";
    }

    /**
     * Types other than these four are not saved.
     */
    private void setGroupsHash(GroupType type, String hash) {
        if (type == GroupType.PTT_GROUP) {
            mSettings.setStringProperty(StringSettingKeys.PTT_GROUPS_HASH, hash);
        } else if (type == GroupType.FACEBOOK_GROUP) {
            mSettings.setStringProperty(StringSettingKeys.FB_GROUPS_HASH, hash);
        } else if (type == GroupType.VK_GROUP) {
            mSettings.setStringProperty(StringSettingKeys.VK_GROUPS_HASH, hash);
        } else if (type == GroupType.VK_RECOMMENDED) {
            mSettings.setStringProperty(StringSettingKeys.VK_RECOMMENDED_HASH, hash);
        }
    }

    /**
     * Matching is case-insensitive, and any unmatched string, including "ptt", maps to PTT_GROUP.
     */
    private GroupType parseGroupType(String typeStr) {
        GroupType type = GroupType.PTT_GROUP;
        if (typeStr.equalsIgnoreCase("fb")) {
            type = GroupType.FACEBOOK_GROUP;
        } else if (typeStr.equalsIgnoreCase("fbEvent")) {
            type = GroupType.FACEBOOK_EVENT;
        } else if (typeStr.equalsIgnoreCase("vk")) {
            type = GroupType.VK_GROUP;
        } else if (typeStr.equalsIgnoreCase("vkEvent")) {
            type = GroupType.VK_EVENT;
        } else if (typeStr.equalsIgnoreCase("vkRecommended")) {
            type = GroupType.VK_RECOMMENDED;
        }
        return type;
    }

    /**
     * Only "fb" and "vk" are recognised, case-insensitively; everything else maps to PTT.
     */
    private ContactType parseContactType(String typeStr) {
        ContactType type = ContactType.PTT;
        if (typeStr.equalsIgnoreCase("fb")) {
            type = ContactType.FACEBOOK;
        } else if (typeStr.equalsIgnoreCase("vk")) {
            type = ContactType.VK;
        }
        return type;
    }

}
