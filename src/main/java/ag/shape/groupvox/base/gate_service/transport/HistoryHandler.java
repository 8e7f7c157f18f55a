/*
 * Turns a downloaded history JSON document into Message objects for one group. historyLoaded reads
 * the "messages" array and builds a text or voice Message for each complete entry, creating
 * contacts it does not yet know. It saves the batch to storage, then notifies listeners with the
 * group id given at construction and signals that the operation finished. mMe decides each
 * message's direction.
 */
package ag.shape.groupvox.base.gate_service.transport;

import ag.shape.groupvox.base.gate_service.net.HistoryDownloader;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageDirection;
import ag.shape.groupvox.base.model.MessageType;
import ag.shape.groupvox.base.model.MessageVoiceStatus;
import ag.shape.groupvox.base.storage_service.IStorageService;
import ag.shape.groupvox.base.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryHandler implements HistoryDownloader.IHistoryDownloaderCallback {

    private IStorageService mStorage;
    private TransportManager mTransportManager;

    private Contact mMe;

    private String mGroupId;

    public HistoryHandler(IStorageService storage, TransportManager tm, Contact me, String groupId) {
        mStorage = storage;
        mTransportManager = tm;
        mMe = me;
        mGroupId = groupId;
    }

    @Override
    public void historyLoaded(String history) {
        // An empty or null payload, or one that fails to parse or lacks "messages", returns
        // without any event, so neither fireHistoryLoaded nor fireOperationFinished is sent.
        if (StringUtils.isNotEmpty(history)) {
            JSONObject obj = null;
            JSONArray array;
            try {
                obj = new JSONObject(history);
            } catch (JSONException e) {
                Logger.e("HistoryHandler error, could not parse JSON ", e);
                return;
            }
            try {
                array = obj.getJSONArray("messages");
            } catch (JSONException e) {
                Logger.e("HistoryHandler error, could not parse Messages ", e);
                return;
            }
            Logger.d("HistoryHandler history loaded: " + array.length());
            int count = array.length();
            List<Message> messages = new ArrayList<Message>(count);
            // Keeps the dlgid of the last entry not skipped, and the storage check after the loop uses
            // that value.
            String dlgID = null;
            for (int i = 0; i < count; i++) {
                MessageDirection direction = MessageDirection.INCOMING;
                Message msg = null;
                try {
                    obj = array.getJSONObject(i);
                    String type = obj.getString("type");
                    String entryDlgID = obj.getString("dlgid");
                    String id = obj.getString("id");
                    String gateID = obj.getString("msgId");
                    long time = obj.getLong("ts");
                    // Entries whose sender id equals mMe's id are outgoing; all others stay
                    // incoming.
                    if (id.equals(mMe.getId())) {
                        direction = MessageDirection.OUTGOING;
                    }
                    // Entries missing any of these four values are skipped before a contact is
                    // created or dlgID is updated.
                    if (StringUtils.isEmpty(type) || StringUtils.isEmpty(entryDlgID)
                            || StringUtils.isEmpty(id) || StringUtils.isEmpty(gateID)) {
                        continue;
                    }
                    dlgID = entryDlgID;
                    // Unknown senders are stored as bare contacts built from the id alone, so each
                    // Message gets a Contact.
                    Contact contact = mStorage.getContact(id);
                    if (contact == null) {
                        contact = new Contact(id);
                        mStorage.addContact(contact);
                    }
                    time = mTransportManager.convertGateTimeToClient(time);
                    if (StringUtils.equals(type, "text")) {
                        String text = "";
                        try {
                            // A missing text field leaves an empty body, and the message is still
                            // kept.
                            text = obj.getString("text");
                        } catch (JSONException e) {
                            Logger.e("HistoryHandler error, could not get Text for msg id " + gateID);
                        }
                        msg = new Message(gateID, contact, text, dlgID, time, MessageType.TEXT,
                                direction);
                    } else if (StringUtils.equals(type, "voice")) {
                        // For voice entries, a missing duration, size or status throws into the
                        // catch below and drops the entry, though its contact and dlgID have
                        // already been recorded.
                        long duration = obj.getLong("duration");
                        long length = obj.getLong("size");
                        String status = obj.getString("status");
                        msg = new Message(gateID, contact, "", dlgID, time, MessageType.VOICE,
                                direction, duration, length, true, false, true,
                                MessageVoiceStatus.getStatusFromString(status), false);
                    }
                    // Types other than text and voice leave msg null and are dropped; every kept
                    // message is marked both read and sent.
                    if (msg != null) {
                        msg.setReadStatus(true);
                        msg.setSendStatus(true);
                        messages.add(msg);
                    }
                } catch (JSONException e) {
                    Logger.e("HistoryHandler error, could not create Message ", e);
                }
            }
            // dlgID only ever takes non-empty values, so a non-empty list implies it is set;
            // storage is skipped when nothing was built.
            if (!messages.isEmpty() && StringUtils.isNotEmpty(dlgID)) {
                mStorage.addMessages(messages);
            }
            // Listeners are notified even when the list is empty, so a history with no usable
            // entries still ends the operation.
            mTransportManager.fireHistoryLoaded(mGroupId, messages);
            mTransportManager.fireOperationFinished();
        }
    }
}
