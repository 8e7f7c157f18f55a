package ag.shape.groupvox.visual.adapters.new_chat;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.visual.base.PTTBaseAdapterData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Вариант данных для адаптера для Атача выбора друзей (произвольная чата)
 *
 */
public class NewChatFriendsAdapterData extends PTTBaseAdapterData<Contact> {

	public NewChatFriendsAdapterData() {
		super(null);
	}

	/**
	 * Initial filling of internal items array with Contacts.
	 * 
	 * @param items
	 *            - initial Contacts array
	 */
	@Override
	public void fillItems(List<Contact> items) {
		// сохраняем состояние чекбоксов при перезаполнении:
		List<String> checkState = getSelectedFriendsIds();
		// Checked ids are saved before the items are replaced and restored after, so selection
		// survives refilling with new Contact objects. Ids missing from the new list are dropped.
		// Nothing already tagged true in the new list is unchecked.
		super.fillItems(items);
		selectFriendsById(checkState);
	}

	/**
	 * Выдать выбранных Друзей для создания чата (или добавления к существующей
	 * чате)
	 */
	public List<Contact> getSelectedFriends() {
		// Returns the checked contacts in list order, or an empty list when none is checked.
		final int size = getItemsCount();
		List<Contact> c = new ArrayList<Contact>(size);
		for (int i = 0; i < size; i++) {
			Contact cle = getItem(i);
			if (Boolean.TRUE.equals(cle.getTag())) {
				c.add(cle);
			}
		}
		return c;
	}

	/**
	 * Обновить hash аватара Контакта
	 * 
	 * @param senderId
	 * @param newFid
	 */
	public void updateAvatar(String senderId, String newFid) {
		// Only the first contact with a matching id is updated. A null senderId matches a null id.
		final int size = getItemsCount();
		for (int i = 0; i < size; i++) {
			Contact cle = getItem(i);
			if (StringUtils.equals(cle.getId(), senderId)) {
				cle.setAvatarHash(newFid);
				break;
			}
		}
	}

	/**
	 * Выдать Id отмеченных Друзей
	 */
	private List<String> getSelectedFriendsIds() {
		final int size = getItemsCount();
		List<String> c = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) {
			Contact msg = getItem(i);
			if (Boolean.TRUE.equals(msg.getTag())) {
				c.add(msg.getId());
			}
		}

		return c;
	}

	/**
	 * Отметить заданных Друзей
	 * 
	 * @param checkState
	 */
	private void selectFriendsById(List<String> checkState) {
		final int size = getItemsCount();
		for (int i = 0; i < size; i++) {
			Contact cle = getItem(i);
			// contains is a linear scan, so the cost is items times selected ids.
			if (checkState.contains(cle.getId())) {
				cle.setTag(true);
			}
		}
	}

}
