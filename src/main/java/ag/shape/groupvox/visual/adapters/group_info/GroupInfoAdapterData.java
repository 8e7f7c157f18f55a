package ag.shape.groupvox.visual.adapters.group_info;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.ContactsFactory;
import ag.shape.groupvox.visual.base.PTTBaseAdapterData;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Данные атача Info
 *
 */
public class GroupInfoAdapterData extends PTTBaseAdapterData<Contact> {

    public GroupInfoAdapterData() {
        super(null);
    }

    /**
     * Initial filling of internal items array with Contacts.
     * 
     * @param items - initial Contacts array
     */
    @Override
    public void fillItems(List<Contact> items) {
        // Existing items are cleared before the loop. A null list throws NullPointerException
        // after the clear, leaving the data empty.
        clearItems();

        for (Contact msg : items) {
            super.addItem(msg);
        }
    }

    /**
     * Add new items to internal items data.
     * 
     * @param items - new Contacts
     */
    public void addItems(List<Contact> items) {
        for (Contact msg : items) {
            super.addItem(msg);
        }
    }

    /**
     * The separator is added through addItem like any contact, so its position follows the order
     * of addItem calls.
     */
    public void addDisplayTypeSeparator(ContactType type) {
        Contact sepContact = ContactsFactory.createUserTypeSeparatorContact(type);
        super.addItem(sepContact);
    }

    /**
     * Обновить hash аватара Контакта
     *
     * @param senderId
     * @param newFid
     */
    public void updateAvatar(String senderId, String newFid) {
        // Only the first contact with a matching id is updated. StringUtils.equals treats two
        // nulls as equal, so a null senderId matches a contact whose id is null.
        final int size = getItemsCount();
        for (int i = 0; i < size; i++) {
            Contact cle = getItem(i);
            if (StringUtils.equals(cle.getId(), senderId)) {
                cle.setAvatarHash(newFid);
                break;
            }
        }
    }
}
