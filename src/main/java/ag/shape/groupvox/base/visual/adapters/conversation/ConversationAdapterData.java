package ag.shape.groupvox.base.visual.adapters.conversation;

import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageDisplayType;
import ag.shape.groupvox.base.model.MessageFactory;
import ag.shape.groupvox.base.model.MessageType;
import ag.shape.groupvox.base.model.MessageVoiceStatus;
import ag.shape.groupvox.base.visual.base.PTTBaseAdapterData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConversationAdapterData extends PTTBaseAdapterData<Message> {

    public ConversationAdapterData() {
        super(null);
    }

    @Override
    public void fillItems(final List<Message> items) {
        // Items must go through addItem or addMessagesPortion, which insert date separators and
        // choose compact or full display.
        throw new IllegalStateException("You can't use fillItems() method for this adapter. Please use addMessagesPortion() instead");
    }

    @Override
    public synchronized void addItem(Message newMsg) {
        Message lastMsg = getLastItem();

        doAddItem(newMsg, lastMsg);
    }

    /**
     * Reverses newItems in place, changing the caller's list, and puts the portion ahead of the
     * existing items. An empty portion changes nothing.
     */
    public synchronized void addMessagesPortion(List<Message> newItems) {
        if (getItemsCount() == 0) {
            Collections.reverse(newItems);

            doAddItems(newItems);
        }
        else {
            List<Message> oldItems = getItemsCopy();

            if (newItems.size() > 0) {
                clearItems();

                // Add new items first
                Collections.reverse(newItems);

                doAddItems(newItems);

                // Add old items
                doPreprocessOldItems(oldItems);

                doAddItems(oldItems);
            }
        }
    }

    public synchronized Message getNextVoiceMessage(Message currentMsg) {
        Message result = null;
        int size = getItemsCount();
        int index = indexOfItem(currentMsg);

        // The last item, or a message not in the list (index -1), has no next voice message.
        if (index >= 0 && index < size - 1) {
            int next = index + 1;

            while (next < size) {
                if (getItem(next).getType() == MessageType.VOICE) {
                    break;
                }

                next++;
            }

            if (next < size) {
                Message msg = getItem(next);

                // An equal message found further on is not returned as the next one.
                if (!msg.equals(currentMsg)) {
                    result = msg;
                }
            }
        }

        return result;
    }

    public synchronized int getFirstUnreadMsgPosition() {
        int result = -1;
        int size = getItemsCount();

        for (int i = 0;  i < size;  ++i) {
            Message msg = getItem(i);

            if (!msg.isRead()) {
                result = i;
                break;
            }
        }

        return result;
    }

    public synchronized boolean hasUnreadMessages() {
        return (getFirstUnreadMsgPosition() >= 0);
    }

    public synchronized void updateAvatar(String id, final String hash) {
        Iterator<Message> iterator = itemsIterator();
        while (iterator.hasNext()) {
            Message message = iterator.next();
            // StringUtils.equals is null-safe, and two null ids count as a match. Only the first
            // matching message is changed.
            if (StringUtils.equals(message.getAuthor().getId(), id)) {
                message.getAuthor().setAvatarHash(hash);
                break;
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
        Message msg;

        Iterator<Message> iterator = itemsIterator();
        while (iterator.hasNext()) {
            msg = iterator.next();

            msg.setIsPlaying(false);
            msg.setPlayingProgress(0);
        }
    }

    public synchronized void resetAllUnreadCounters() {
        int size = getItemsCount();

        for (int i = 0;  i < size;  ++i) {
            getItem(i).setReadStatus(true);
        }
    }

    /**
     * The override only adds synchronization, so counts are read under the same lock as the other
     * methods.
     */
    @Override
    public synchronized int getItemsCount() {
        return super.getItemsCount();
    }

    //---   PRIVATE  ---//
    private void doAddItem(Message newMsg, Message prevMsg) {
        // The first message, or a change of day, gets a separator and full display. On the same
        // day, a non-system message from the previous author becomes compact.
        if (prevMsg != null) {
            // Compare current message with previous one
            if (!StringUtils.equals(prevMsg.getYMDFormatted(), newMsg.getYMDFormatted())) {
                addDateSeparatorMessage(newMsg);
            }
            else {
                if (newMsg.getType() != MessageType.SYSTEM && newMsg.getAuthor().equals(prevMsg.getAuthor())) {
                    newMsg.madeDisplayTypeCompact();
                }
            }
        }
        else {
            addDateSeparatorMessage(newMsg);
        }

        super.addItem(newMsg);
    }

    private void addDateSeparatorMessage(final Message msg) {
        Message dateSeparator = MessageFactory.newDateSeparatorMessage(msg.getCreationDateUTC());

        msg.madeDisplayTypeFull();

        super.addItem(dateSeparator);
    }

    private void doAddItems(List<Message> items) {
        Message lastMsg = getLastItem();

        // The previous message tracked here is the last real message, not the separator just
        // inserted.
        for (Message item : items) {
            doAddItem(item, lastMsg);

            lastMsg = item;
        }
    }

    private void doPreprocessOldItems(List<Message> items) {
        // Precondition: the new portion must already be added, because the first old item is
        // compared with the current last item.
        if (getItemsCount() == 0) {
            throw new IllegalArgumentException("currents items count can't be 0");
        }

        List<Message> itemsToRemove = new ArrayList<>();
        Message lastMessage = getLastItem();

        for (Message msg : items) {
            if (msg.getDisplayType() == MessageDisplayType.DISPLAY_DATE_SEPARATOR) {
                itemsToRemove.add(msg);

                continue;
            }

            if (msg.getAuthor().equals(lastMessage.getAuthor())) {
                msg.madeDisplayTypeCompact();
            }

            lastMessage = msg;
        }

        if (itemsToRemove.size() > 0) {
            items.removeAll(itemsToRemove);
        }
    }
}
