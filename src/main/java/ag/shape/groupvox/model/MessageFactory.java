/*
 * Builds ready-made messages: outgoing text and voice messages from the current user, and incoming
 * date-separator and system messages from the shared system contact. Each one gets an id from
 * Utils.generateId with the same prefix, and a display type that fits its role. System message
 * text comes from string resources filled in with nicks through the application context.
 */
package ag.shape.groupvox.model;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.utils.Utils;

import android.content.Context;

import java.security.InvalidParameterException;

import org.apache.commons.lang.StringUtils;

public class MessageFactory {

	private static final String MESSAGE_ID_PREFIX = "a_";
	
	public static Message newTextMessage(final Contact author, final String text, final String groupId) {
		// Checked here as well as in MessageBO, so the factory fails before it generates an id.
		if (author == null) {
			throw new InvalidParameterException("author is null");
		}
		
		// New outgoing messages start unsent, not downloaded and marked read, so getStatusImage
		// shows them as pending for the first hour.
		return new Message(Utils.generateId(MESSAGE_ID_PREFIX), author, text, groupId, System.currentTimeMillis(), MessageType.TEXT, 
				MessageDirection.OUTGOING, 0, 0, false, false, true, MessageVoiceStatus.STARTED, false);
	}
	
	public static Message newVoiceMessage(final Contact author, final String groupId) {
		if (author == null) {
			throw new InvalidParameterException("author is null");
		}
		
		return new Message(Utils.generateId(MESSAGE_ID_PREFIX), author, "", groupId, System.currentTimeMillis(), MessageType.VOICE, 
				MessageDirection.OUTGOING, 0, 0, false, false, true, MessageVoiceStatus.STARTED, false);
	}
	
	public static Message newDateSeparatorMessage(final long creationDateUTC) {
		// The group id is null and the type is TEXT, so only the display type set below marks this
		// message as a separator.
		final Message dateMsg = new Message(Utils.generateId(MESSAGE_ID_PREFIX), ContactsFactory.SYSTEM_CONTACT, "", null, creationDateUTC, 
				MessageType.TEXT, MessageDirection.INCOMING, 0, 0, false, true, true, MessageVoiceStatus.STARTED, false);
		
		dateMsg.setDisplayType(MessageDisplayType.DISPLAY_DATE_SEPARATOR);
		
		return dateMsg;
	}

    public static Message newSystemMessageJoinChat (final String adminNick,
                                                    final String newChatUserNick,
                                                    final String groupId,
                                                    final long creationDateUTC) {

        final Context applicationContext = PTTApp.getInstance().getApplicationContext();
        final String message;

        // Example: an admin and a new user with different nicks give the user-added text with both
        // nicks. The same nick, or two nulls, gives the joined text with one nick.
        if (!StringUtils.equals(adminNick, newChatUserNick)) {
            message = applicationContext.getString(R.string.user_has_been_added_chat_sys_msg,
                    adminNick, newChatUserNick);
        }
        else {
            message = applicationContext.getString(R.string.user_joined_chat_sys_msg, adminNick);
        }

        return doCreateNewSystemMessage(message, groupId, creationDateUTC);
    }
    
    public static Message newSystemMessageLeaveChat (final String contactNick,
            final String groupId,
            final long creationDateUTC) {

    	final Context applicationContext = PTTApp.getInstance().getApplicationContext();
    	final String sysMsgText = applicationContext.getString(R.string.user_has_leaved_chat_sys_msg, contactNick);
    	
    	return doCreateNewSystemMessage(sysMsgText, groupId, creationDateUTC);
    }

	private static Message doCreateNewSystemMessage(String text, String groupId, long creationDateUTC) {
		// Incoming, downloaded and read, so getStatusImage returns no icon.
		final Message dateMsg = new Message(Utils.generateId(MESSAGE_ID_PREFIX), ContactsFactory.SYSTEM_CONTACT, text, groupId, creationDateUTC,
                MessageType.SYSTEM, MessageDirection.INCOMING, 0, 0, false, true, true, MessageVoiceStatus.STARTED, false);

        dateMsg.setDisplayType(MessageDisplayType.DISPLAY_SYSTEM);

        return dateMsg;
	}
}
