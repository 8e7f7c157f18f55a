/*
 * Turns a downloaded JSON history into Message objects, stores them and notifies listeners through
 * the TransportManager. Items of type text or voice become incoming messages marked read. Other
 * items are dropped one at a time: those missing required fields, with another type, or failing to
 * parse. If the top level cannot be parsed, only an operation-finished event is sent. A readable
 * messages array yields history loaded followed by operation finished.
 */
package ag.shape.groupvox.gate_service.transport;

import ag.shape.groupvox.gate_service.net.HistoryDownloader;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageDirection;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.model.MessageVoiceStatus;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryHandler implements HistoryDownloader.IHistoryDownloaderCallback {
	
	private IStorageService mStorage;
	private TransportManager mTransportManager;
	
	public HistoryHandler(IStorageService storage, TransportManager transportManager) {
		mStorage = storage;
		mTransportManager = transportManager;
	}
	@Override
	public void historyLoaded(String result) {

		// A null or empty result fires no events at all, not even operation finished.
		if (StringUtils.isNotEmpty(result)) {

			// parse result
			JSONObject json = null;
			JSONArray messages = null;

			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				Logger.e("HistoryHandler error, could not parse JSON ", e);
				mTransportManager.fireOperationFinished();
				return;
			}

			try {
				messages = json.getJSONArray("messages");
			} catch (JSONException e) {
				Logger.e("HistoryHandler error, could not parse Messages ", e);
				mTransportManager.fireOperationFinished();
			}

			if (messages != null) {

				Logger.d("HistoryHandler history loaded: " + messages.length());

				int _length = messages.length();

				List<Message> messagesList = new ArrayList<Message>(_length);

				// Holds the dlgid of the last item read.
				String dialogId = null;

				for (int i = 0; i < _length; i++) {
					JSONObject item = null;
					String type = null;
					String id = null;
					String msgId = null;
					long ts = 0;

					Message m = null;

					try {
						// get JSONObject from the array
						item = messages.getJSONObject(i);
						// If any of these five keys is missing, a JSONException is thrown and the
						// catch below skips only this item.
						type = item.getString("type");
						dialogId = item.getString("dlgid");
						id = item.getString("id");
						msgId = item.getString("msgId");
						ts = item.getLong("ts");

						if (StringUtils.isEmpty(type) || StringUtils.isEmpty(dialogId) || StringUtils.isEmpty(id) || StringUtils.isEmpty(msgId)) {
							// we need at least these values..
							continue;
						}

						Contact c = new Contact(id);
						// Gate timestamps are converted to client time before they go into the
						// message.
						ts = mTransportManager.convertGateTimeToClient(ts);
						// Types other than text and voice leave m null, so the item is silently
						// dropped.
						if (StringUtils.equals(type, "text")) {
							String text = "";
							try {
								text = item.getString("text");
							} catch (JSONException e) {
								Logger.e("HistoryHandler error, could not get Text for msg id " + msgId);
							}
							m = new Message(msgId, c, text, dialogId, ts, MessageType.TEXT, MessageDirection.INCOMING);
						} else if (StringUtils.equals(type, "voice")) {

							// Unlike text, a missing duration, size or status throws, and the
							// whole voice item is skipped.
							long duration = item.getLong("duration");

							long size = item.getLong("size");

							String status = item.getString("status");

							m = new Message(msgId, c, "", dialogId, ts, MessageType.VOICE, MessageDirection.INCOMING, duration, size, false, false, true, MessageVoiceStatus.getStatusFromString(status), false);
						}
					} catch (JSONException e) {
						Logger.e("HistoryHandler error, could not create Message ", e);
						continue;
					}


					if (m != null) {
						// Every message kept from history is marked as read.
						m.setReadStatus(true);
						messagesList.add(m);
					}
				}
				if (!messagesList.isEmpty()) {
					// save to storage only if we have some messages; each one has a known dialog ID
					mStorage.addMessages(messagesList);
				}
				// Listeners get the list even when it is empty, for example when every item was
				// skipped.
				mTransportManager.fireHistoryLoaded(messagesList);
				mTransportManager.fireOperationFinished();
			}
		}
	}
}
