/*
 * Wraps the extras of a received push intent and interprets them. The constructor rejects intents
 * that are neither a system alert nor a chat message. The getters then read the bundle on demand
 * to build the alert text, a chat Message with its author, or the unread badge count. Nothing is
 * parsed in advance, so each getter call re-reads the bundle.
 */
package ag.shape.groupvox.base.push_service;

import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageType;
import ag.shape.groupvox.base.utils.Logger;

import android.content.Intent;
import android.os.Bundle;

import org.apache.commons.lang.StringUtils;

public class PTTGCMCommand {
	private static final String PUSH_MSG_KEY_BODY = "body";
	private static final String PUSH_MSG_KEY_CONTACT_ID = "contactId";
	private static final String PUSH_MSG_KEY_MSG_ID = "msgId";
	private static final String PUSH_MSG_KEY_DIALOG_ID = "dialogId";
	// "voice" will indicate audio message
	private static final String PUSH_MSG_KEY_CONTENT_TYPE = "contentType";
	private static final String PUSH_MSG_KEY_TR = "tr";
	private static final String PUSH_MSG_KEY_LOGIN = "login";
	private static final String PUSH_MSG_KEY_DATA_ALERT = "alert";
	private static final String PUSH_MSG_KEY_BADGE = "badge"; // contains number of unread related messages
	private static final String PUSH_MSG_KEY_TOPIC = "topic";
	private static final String PUSH_MSG_KEY_NICK = "nick";
	private static final String PUSH_MSG_KEY_DISPLAY_NAME = "display";
	/**
	 * Order matters: extractChatTopic returns the first of these keys holding a non-empty value,
	 * so the contact id is the last fallback for the author's nick.
	 */
	private static final String[] TOPIC_FIELDS = new String[]{PUSH_MSG_KEY_TOPIC, PUSH_MSG_KEY_NICK, PUSH_MSG_KEY_DISPLAY_NAME, PUSH_MSG_KEY_CONTACT_ID};
	private static final String PUSH_MSG_CONTENT_TYPE_VOICE_VALUE = "voice";
	private Bundle data;


	public PTTGCMCommand(Intent pushIntent) throws IllegalArgumentException {
		if (pushIntent == null) {
			throw new IllegalArgumentException("pushIntent can't be NULL");
		}

		final Bundle extras = pushIntent.getExtras();
		if (extras == null) {
			throw new IllegalArgumentException("Invalid push message - extras is NULL");
		}

		this.data = extras;
		// A bundle may satisfy both checks; processPushMsg tests isSystemMessage first, so an
		// alert key wins.
		if (!isSystemMessage() && !isChatMessage()) {
			throw new IllegalArgumentException("Unknown push message type, probably missing mandatory field");
		}
	}

	public boolean isSystemMessage() {
		return data.containsKey(PUSH_MSG_KEY_DATA_ALERT);
	}

	public boolean isChatMessage() {
		// All five keys must be present; body and dialogId are not checked, so getMessage may pass
		// them on as null.
		return data.containsKey(PUSH_MSG_KEY_CONTACT_ID)
			   && data.containsKey(PUSH_MSG_KEY_MSG_ID)
			   && data.containsKey(PUSH_MSG_KEY_CONTENT_TYPE)
			   && data.containsKey(PUSH_MSG_KEY_TR)
			   && data.containsKey(PUSH_MSG_KEY_LOGIN);
	}

	public String getSystemMessageText() {
		return data.getString(PUSH_MSG_KEY_DATA_ALERT);
	}

	public Message getMessage() {
		String msgId = data.getString(PUSH_MSG_KEY_MSG_ID);
		String msgText = data.getString(PUSH_MSG_KEY_BODY);
		String groupId = data.getString(PUSH_MSG_KEY_DIALOG_ID);
		String contactId = data.getString(PUSH_MSG_KEY_CONTACT_ID);
		String nick = extractChatTopic();
		Contact author = new Contact(contactId, nick);
		String contentType = data.getString(PUSH_MSG_KEY_CONTENT_TYPE);
		final MessageType type = PUSH_MSG_CONTENT_TYPE_VOICE_VALUE.equalsIgnoreCase(contentType)
								 ? MessageType.VOICE
								 : MessageType.TEXT;

		// The timestamp is the local receipt time, because no time field is read from the push.
		long msgTime = System.currentTimeMillis();
		return new Message(msgId, author, msgText, groupId, msgTime, type);
	}

	public int getUnreadBadge() {
		if (data.containsKey(PUSH_MSG_KEY_BADGE)) {
			try {
				// A present but missing or non-numeric value, for example "abc", is logged and
				// falls through to 0.
				return Integer.parseInt(data.getString(PUSH_MSG_KEY_BADGE));
			} catch (Exception e) {
				Logger.w("Can't parse badge value from push data", e);
			}
		}

		return 0;
	}

	private String extractChatTopic() {
		for (String topicField : TOPIC_FIELDS) {
			if (data.containsKey(topicField)) {
				String value = data.getString(topicField);
				// Example: a topic of "" and a nick of "Ann" yields "Ann"; keys whose value is
				// empty or null are skipped.
				if (StringUtils.isNotEmpty(value)) {
					return value;
				}
			}
		}

		return null;
	}
}
