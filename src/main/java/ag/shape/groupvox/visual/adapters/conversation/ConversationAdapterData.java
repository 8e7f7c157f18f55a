/*
 * Keeps a conversation's messages in arrival order. Before the first message of each day it
 * inserts a date separator, and it marks a non-system message compact when it follows one by the
 * same author on the same day. fillItems rebuilds the list through the same path as addItem. The
 * update methods change the stored messages in place, and the public methods are synchronized on
 * this instance.
 */
package ag.shape.groupvox.visual.adapters.conversation;

import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageDisplayType;
import ag.shape.groupvox.model.MessageFactory;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.model.MessageVoiceStatus;
import ag.shape.groupvox.visual.base.PTTBaseAdapterData;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConversationAdapterData extends PTTBaseAdapterData<Message> {
	public ConversationAdapterData() {
		// No comparator is passed. The separators and compact flags depend on items staying in the
		// order they were added.
		super(null);
	}
	
	@Override
	public synchronized void addItem(Message newMsg) {
		Message lastMsg = getLastItem();
		doAddItem(newMsg, lastMsg);
	}
	
	@Override
	public synchronized void fillItems(List<Message> items) {
		clearItems();
		doAddItems(items);
	}

	public synchronized Message getNextVoiceMessage(Message currentMsg) {
		int size = getItemsCount();
		Message resultItem = null;
		int index = indexOfItem(currentMsg);
		// Scans forward from the message after currentMsg. For example, in [separator, V1, text,
		// V2], V1 is at 1, the text at 2 is skipped, and V2 at 3 is returned. Returns null when
		// currentMsg is absent, last, or has no voice message after it.
		if (index >= 0 && index < size - 1) {
			int next = index + 1;
			while (next < size && getItem(next).getType() != MessageType.VOICE)
				next++;
			if (next < size) {
				resultItem = getItem(next);
				if (resultItem.equals(currentMsg))
					resultItem = null;
			}
		}
		return resultItem;
	}
	
	public synchronized void updateAvatar(String id, String hash) {
		Iterator<Message> iterator = itemsIterator();
		while (iterator.hasNext()) {
			Message message = iterator.next();
			// There is no break here: one author has many messages, and each of them gets the new
			// avatar hash.
			if (StringUtils.equals(message.getAuthor().getId(), id)) {
				message.getAuthor().setAvatarHash(hash);
			}
		}
	}
	
	public synchronized void updateSendStatus(String id) {
		Iterator<Message> iterator = itemsIterator();
		while (iterator.hasNext()) {
			Message message = iterator.next();
			if (StringUtils.equals(message.getId(), id)) {
				message.setSendStatus(true);
				break;
			}
		}
	}	
	
	public synchronized void updateVoiceStatus(String id, MessageVoiceStatus status) {
		Iterator<Message> iterator = itemsIterator();
		while (iterator.hasNext()) {
			Message message = iterator.next();
			if (StringUtils.equals(message.getId(), id)) {
				message.setVoiceStatus(status);
				break;
			}
		}
	}
	
	public synchronized void clearPlayingFlagAndProgress() {
		Iterator<Message> iterator = itemsIterator();
		while (iterator.hasNext()) {
			Message message = iterator.next();
			message.setIsPlaying(false);
			message.setPlayingProgress(0);
		}
	}
	
	public synchronized void resetAllUnreadCounters() {
		int size = getItemsCount();
		for (int i = 0; i < size; i++) {
			Message m = getItem(i);
			m.setReadStatus(true);
		}
	}
	
	private void doAddItem(Message newMsg, Message lastMsg) {
		if (lastMsg != null) {
			// Days are compared by their formatted year-month-day strings. Messages at 23:50 and
			// at 00:10 the next day differ, so the later one gets a separator.
			if (!StringUtils.equals(lastMsg.getYMDFormatted(), newMsg.getYMDFormatted())) {
				// new day - start it with a date separator
				addDateSeparatorMessage(newMsg);
			} else {	// if both messages are from the same day
				// a non-system message from the same author as the previous one is shown compact
				if (newMsg.getType() != MessageType.SYSTEM) {
					if (newMsg.getAuthor().equals(lastMsg.getAuthor())) {
						if (newMsg.getType() == MessageType.VOICE)
							newMsg.setDisplayType(MessageDisplayType.DISPLAY_VOICE_COMPACT);
						else
							newMsg.setDisplayType(MessageDisplayType.DISPLAY_TEXT_COMPACT);
					}
				}
			}
		} else {
			// first message ever
			addDateSeparatorMessage(newMsg);
		}
		
		// Any separator was added first, so it sits directly before this message.
		super.addItem(newMsg);
	}
	
	private void addDateSeparatorMessage(Message msg) {
		Message dateSeparator = MessageFactory.newDateSeparatorMessage(msg.getCreationDateUTC());
		super.addItem(dateSeparator);
	}

	private void doAddItems(List<Message> items) {
		// Starting from null gives the first message its separator. lastMsg then tracks the
		// previous real message, never a separator.
		Message lastMsg = null;		
		for (Message item : items) {
			doAddItem(item, lastMsg);
			lastMsg = item;
		}
	}
}
