/*
 * Builds the Message objects the app creates itself: outgoing text and voice messages, date
 * separators, and system notices about members joining, being added, leaving or changing the
 * topic. Each one gets an id from Utils.generateId with a common prefix. System notice text comes
 * from localized string resources read through the application context. Separators and notices use
 * the system contact as author and are marked read, downloaded and COMPLETE.
 */
package ag.shape.groupvox.base.model;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.utils.Utils;

import android.content.Context;

import java.security.InvalidParameterException;
import java.util.List;

public class MessageFactory {
    private static final String MESSAGE_ID_PREFIX = "a_";

    public static Message newTextMessage(Contact author,String text, String groupId) {
        if (author == null) {
            throw new InvalidParameterException("author is null");
        }
        // New outgoing messages start unsent and read, stamped with the current time, so
        // getStatusImage shows them as pending for their first hour.
        return new Message(Utils.generateId(MESSAGE_ID_PREFIX), author, text, groupId,
                System.currentTimeMillis(), MessageType.TEXT, MessageDirection.OUTGOING, 0, 0, false, false, true, MessageVoiceStatus.STARTED, false);
    }

    public static Message newVoiceMessage(Contact author, String groupId) {
        if (author == null) {
            throw new InvalidParameterException("author is null");
        }
        // Voice messages start with empty text and zero duration and size.
        return new Message(Utils.generateId(MESSAGE_ID_PREFIX), author, "", groupId,
                System.currentTimeMillis(), MessageType.VOICE, MessageDirection.OUTGOING, 0, 0, false, false, true, MessageVoiceStatus.STARTED, false);
    }

    public static Message newDateSeparatorMessage(long time) {
        // Typed TEXT with a null group; only the display type set below marks it as a separator,
        // so madeDisplayTypeCompact would turn it into a text layout.
        Message dateMsg = new Message(Utils.generateId(MESSAGE_ID_PREFIX), ContactsFactory.SYSTEM_CONTACT, "", null,
                time, MessageType.TEXT, MessageDirection.INCOMING, 0, 0, false, true, true, MessageVoiceStatus.COMPLETE, false);
        dateMsg.setDisplayType(MessageDisplayType.DISPLAY_DATE_SEPARATOR);
        return dateMsg;
    }

    public static Message newSystemMessageJoinChat(List<Contact> users, String groupId, long time) {
        return doCreateNewSystemMessage(getJoinChatText(users), groupId, time);
    }

    public static Message newSystemMessageAddedToChat(String actorNick, List<Contact> users, String groupId, long time) {
        return doCreateNewSystemMessage(getUserAddedToChatText(actorNick, users), groupId, time);
    }

    public static Message newSystemMessageLeaveChat(String removedUserNick, String groupId, long time) {
        // Reads the string resource through the PTTApp singleton, so it must be initialized before
        // any system notice is built.
        Context context = PTTApp.getInstance().getApplicationContext();
        String sysMsgText = context.getString(R.string.user_has_leaved_chat_sys_msg, removedUserNick);
        return doCreateNewSystemMessage(sysMsgText, groupId, time);
    }

    public static Message newSystemMessageTopicChanged(String actorNick, String topicTitle, String groupId, long time) {
        Context context = PTTApp.getInstance().getApplicationContext();
        String sysMsgText = context.getString(R.string.user_has_changed_chat_topic_sys_msg, actorNick, topicTitle);
        return doCreateNewSystemMessage(sysMsgText, groupId, time);
    }

    private static Message doCreateNewSystemMessage(String sysMsgText, String groupId, long time) {

        // Incoming and typed SYSTEM, so isLive is false and getStatusImage returns null for these
        // notices.
        Message dateMsg = new Message(Utils.generateId(MESSAGE_ID_PREFIX), ContactsFactory.SYSTEM_CONTACT, sysMsgText, groupId,
                time, MessageType.SYSTEM, MessageDirection.INCOMING, 0, 0, false, true, true, MessageVoiceStatus.COMPLETE, false);
        dateMsg.setDisplayType(MessageDisplayType.DISPLAY_SYSTEM);
        return dateMsg;
    }

    private static String getJoinChatText(List<Contact> users) {
        Context context = PTTApp.getInstance().getApplicationContext();

        // Branches on list size, and an empty list reaches the last branch, where users.get(0)
        // throws IndexOutOfBoundsException. Three or more users pass the first two nicks, with the
        // count added beyond three; for example, five users give the first two nicks and 5.
        if (users.size() == 1) {
            return context.getString(R.string.user_joined_chat_sys_msg, users.get(0).getNick());

        } else if (users.size() == 2) {
            return context.getString(R.string.two_users_joined_chat_sys_msg,
                    users.get(0).getNick(), users.get(1).getNick());

        } else if (users.size() == 3) {
            return context.getString(R.string.three_users_joined_chat_sys_msg,
                    users.get(0).getNick(), users.get(1).getNick());

        } else {
            return context.getString(R.string.more_then_three_users_joined_chat_sys_msg,
                    users.get(0).getNick(), users.get(1).getNick(), users.size());
        }
    }

    private static String getUserAddedToChatText(String actorNick, List<Contact> users) {
        Context context = PTTApp.getInstance().getApplicationContext();

        // Same size rules as the join text, with the actor's nick placed before the user nicks in
        // every format call.
        if (users.size() == 1) {
            return context.getString(R.string.user_has_been_added_chat_sys_msg, actorNick, users.get(0).getNick());

        } else if (users.size() == 2) {
            return context.getString(R.string.two_users_has_been_added_chat_sys_msg,
                    actorNick, users.get(0).getNick(), users.get(1).getNick());

        } else if (users.size() == 3) {
            return context.getString(R.string.three_users_has_been_added_chat_sys_msg,
                    actorNick, users.get(0).getNick(), users.get(1).getNick());

        } else {
            return context.getString(R.string.more_then_three_users_has_been_added_chat_sys_msg,
                    actorNick, users.get(0).getNick(), users.get(1).getNick(), users.size());
        }
    }
}
