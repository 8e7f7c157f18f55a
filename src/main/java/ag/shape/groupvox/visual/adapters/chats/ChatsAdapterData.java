/*
 * Holds the chat list's groups sorted newest first. Incremental updates are applied to the stored
 * Group instances, which are found by equality or by id.
 */
package ag.shape.groupvox.visual.adapters.chats;

import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.visual.base.PTTBaseAdapterData;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

public class ChatsAdapterData extends PTTBaseAdapterData<Group> {
	public ChatsAdapterData() {
		super(new Comparator<Group>() {
			@Override
			public int compare(Group grp1, Group grp2) {
				// Sorts by last-modified time, newest first: a group modified at 200 sorts before
				// one at 100, and equal times compare as 0.
				return (grp1.getLastModified() > grp2.getLastModified()) ? -1
						: (grp1.getLastModified() == grp2.getLastModified()) ? 0
								: 1;
			}
		});
	}

	public void updateParticipants(Group group) {
		// Fields are copied onto the stored instance, so the passed group only needs to match it.
		// Nothing happens when it is absent.
		int index = indexOfItem(group);
		if (index != -1) {
			Group targetItem = getItem(index);
			targetItem.setParticipants(group.getParticipants());
		}
	}
	
	public void updateTopic(Group group) {
		int index = indexOfItem(group);
		if (index != -1) {
			Group targetItem = getItem(index);
			targetItem.setTopic(group.getTopic());
		}
	}
	
	public void updateLastModified(String groupId) {
		int size = getItemsCount();
		for (int i = 0; i < size; i++) {
			Group g = getItem(i);
			if (StringUtils.equals(g.getId(), groupId)) {
				g.updateLastModified();
				break;
			}
		}

		// Runs after the timestamp change, since the comparator sorts by that value. It is called
		// even when no id matched.
		reOrderList();
	}

	public void increaseUnreadCount(String groupId) {
		int size = getItemsCount();
		for (int i = 0; i < size; i++) {
			Group g = getItem(i);
			if (StringUtils.equals(g.getId(), groupId)) {
				g.setUnreadMessagesCount(g.getUnreadMessagesCount() + 1);
				break;
			}
		}
	}
	
	public void resetAllUnreadCounters(String groupId) {
		int size = getItemsCount();
		for (int i = 0; i < size; i++) {
			Group g = getItem(i);
			// There is no break here, so every group with this id is reset, unlike the other id
			// lookups, which stop at the first match.
			if (StringUtils.equals(g.getId(), groupId)) {
				g.setUnreadMessagesCount(0);
			}
		}
	}	
	
	public void updateAvatar(String groupId, String hash) {
		int size = getItemsCount();
		for (int i = 0; i < size; i++) {
			Group g = getItem(i);
			if (StringUtils.equals(g.getId(), groupId)) {
				g.setAvatarHash(hash);
				break;
			}
		}
	}
	
}
