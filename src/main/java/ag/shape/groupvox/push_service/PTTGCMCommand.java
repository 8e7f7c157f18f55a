/*
 * Wraps the extras of a push Intent and reads them as either a system alert or a chat message. The
 * constructor rejects a null intent, missing extras, or extras matching neither shape, so later
 * accessors can assume at least one shape holds. getMessage turns the chat fields into a Message
 * with a Contact, taking the display name from several optional keys. getUnreadBadge reads a
 * numeric counter and falls back to zero.
 */
package ag.shape.groupvox.push_service;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.utils.Logger;

import android.content.Intent;
import android.os.Bundle;

import org.apache.commons.lang.StringUtils;

/**
 * The command from Google Cloud Messaging service.
 */
public class PTTGCMCommand
{

    private static final String PUSH_MSG_KEY_DATA_ALERT = "alert";
    private static final String PUSH_MSG_KEY_MSG_ID = "msgId";
    private static final String PUSH_MSG_KEY_BODY = "body";
    private static final String PUSH_MSG_KEY_DIALOG_ID = "dialogId";
    private static final String PUSH_MSG_KEY_CONTACT_ID = "contactId";
    private static final String PUSH_MSG_KEY_CONTENT_TYPE = "contentType";
    private static final String PUSH_MSG_KEY_LOGIN = "login";
    private static final String PUSH_MSG_KEY_TR = "tr";
    private static final String PUSH_MSG_KEY_TOPIC = "topic";
    private static final String PUSH_MSG_KEY_NICK = "nick";
    private static final String PUSH_MSG_KEY_DISPLAY_NAME = "display";
    private static final String PUSH_MSG_KEY_BADGE = "badge";

    /**
     * The possible fields with the dialog name.
     */
    private static final String[] TOPIC_FIELDS = {
            PUSH_MSG_KEY_TOPIC, PUSH_MSG_KEY_NICK, PUSH_MSG_KEY_DISPLAY_NAME, PUSH_MSG_KEY_CONTACT_ID};

    private static final String PUSH_MSG_CONTENT_TYPE_VOICE_VALUE = "voice";

    /**
     * Extras of the push intent, set once in the constructor and read by every accessor.
     */
    private Bundle data;

    public PTTGCMCommand(Intent pushIntent)
    throws IllegalArgumentException
    {
        super();

        // Valid push message is a non-empty Intent that contains 'extra' data
        if (pushIntent == null)
        {
            throw new IllegalArgumentException("pushIntent can't be NULL");
        }
        Bundle extras = pushIntent.getExtras();
        if (extras == null)
        {
            throw new IllegalArgumentException("Invalid push message - extras is NULL");
        }
        this.data = extras;

        // Check it is a System or Chat Message...
        if (!isSystemMessage() && !isChatMessage())
        {
            // Extras can satisfy both checks at once; only a bundle that matches neither is
            // rejected.
            throw new IllegalArgumentException("Unknown push message type, probably missing mandatory field");
        }
    }

    /**
     * Is this a System Message (i.e. alert only)
     */
    public boolean isSystemMessage()
    {
        // Only the presence of the alert key decides this; its value is not inspected.
        return this.data.containsKey(PUSH_MSG_KEY_DATA_ALERT);
    }

    /**
     * Is this a Chat Message that contains required fields from the PUSH_MSG_KEY_* values
     */
    public boolean isChatMessage()
    {
        // All five keys must be present. Body and dialogId are not required, so getMessage can
        // produce a null text or group.
        return this.data.containsKey(PUSH_MSG_KEY_CONTACT_ID) &&
                this.data.containsKey(PUSH_MSG_KEY_MSG_ID) &&
                this.data.containsKey(PUSH_MSG_KEY_CONTENT_TYPE) &&
                this.data.containsKey(PUSH_MSG_KEY_TR) &&
                this.data.containsKey(PUSH_MSG_KEY_LOGIN);
    }

    /**
     * Return a string of the system alert if this is a system message, null otherwise.
     */
    public String getSystemMessageText()
    {
        // Bundle.getString returns null when the key is missing or its value is not a String.
        return this.data.getString(PUSH_MSG_KEY_DATA_ALERT);
    }

    /**
     * Builds a Message object from the chat message data.
     */
    public Message getMessage()
    {
        String id = this.data.getString(PUSH_MSG_KEY_MSG_ID);
        String text = this.data.getString(PUSH_MSG_KEY_BODY);
        String group = this.data.getString(PUSH_MSG_KEY_DIALOG_ID);
        String contactId = this.data.getString(PUSH_MSG_KEY_CONTACT_ID);
        // Yields null if no topic field holds a non-empty value, which leaves the Contact
        // nameless.
        String contactName = extractChatTopic();
        Contact contact = new Contact(contactId, contactName);
        String contentType = this.data.getString(PUSH_MSG_KEY_CONTENT_TYPE);
        // Compared case-insensitively, so "Voice" gives VOICE; any other value, including null,
        // gives TEXT.
        MessageType type = PUSH_MSG_CONTENT_TYPE_VOICE_VALUE.equalsIgnoreCase(contentType) ?
                MessageType.VOICE : MessageType.TEXT;
        // The timestamp is when the push is processed on the device, not a value carried in the
        // push.
        long time = System.currentTimeMillis();

        return new Message(id, contact, text, group, time, type);
    }

    public int getUnreadBadge()
    {
        int res = 0;
        if (this.data.containsKey(PUSH_MSG_KEY_BADGE))
        {
            try
            {
                // "3" gives 3. A non-numeric string, or a non-string value read back as null,
                // makes parseInt throw, so the warning is logged and 0 is returned.
                res = Integer.parseInt(this.data.getString(PUSH_MSG_KEY_BADGE));
            }
            catch (Exception e)
            {
                Logger.w("Can't parse badge value from push data", e);
            }
        }
        return res;
    }

    // Helpers
    // -----------------------------------------------------------------------------------------

    private String extractChatTopic()
    {
        // TOPIC_FIELDS order sets the priority, topic then nick then display then contactId. For
        // example, an empty topic and a nick "Ann" yield "Ann", and the contact id is used as the
        // name only when the others are empty.
        for (String topicField : TOPIC_FIELDS)
        {
            if (this.data.containsKey(topicField))
            {
                String dialogName = this.data.getString(topicField);
                if (StringUtils.isNotEmpty(dialogName))
                {
                    return dialogName;
                }
            }
        }
        return null;
    }
}
