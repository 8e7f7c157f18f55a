/*
 * Holds the contacts for the new-chat picker and reports which of them carry a Boolean.TRUE tag. A
 * refill keeps the picks by contact id: ids are gathered from the old items, the new items are
 * loaded, and the new contacts with matching ids are tagged TRUE again.
 */
package ag.shape.groupvox.base.visual.adapters.new_chat;

import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.visual.adapters.ContactsBasicAdapterData;

import java.util.ArrayList;
import java.util.List;

public class NewChatFriendsAdapterData extends ContactsBasicAdapterData
{
    @Override
    public void fillItems(List<Contact> contacts)
    {
        List<String> selectedIds = getSelectedFriendsIds();
        super.fillItems(contacts);
        // Only ever sets TRUE, so a new contact whose id was not picked keeps the tag it arrived
        // with. Example: old A picked and B not, new list B then A with A's id, and the new A
        // comes back picked.
        selectFriendsById(selectedIds);
    }

    /**
     * Returns the picked contacts in list order; the list is empty when none is picked.
     */
    public List<Contact> getSelectedFriends()
    {
        int size = getItemsCount();
        List<Contact> selected = new ArrayList<Contact>(size);

        for (int i = 0; i < size; i++)
        {
            Contact contact = getItem(i);
            if (Boolean.TRUE.equals(contact.getTag()))
            {
                selected.add(contact);
            }
        }

        return selected;
    }

    private List<String> getSelectedFriendsIds()
    {
        int size = getItemsCount();
        List<String> selectedIds = new ArrayList<String>(size);

        for (int i = 0; i < size; i++)
        {
            Contact contact = getItem(i);
            if (Boolean.TRUE.equals(contact.getTag()))
            {
                selectedIds.add(contact.getId());
            }
        }

        return selectedIds;
    }

    private void selectFriendsById(List<String> selectedIds)
    {
        int size = getItemsCount();
        for (int i = 0; i < size; i++)
        {
            Contact contact = getItem(i);
            // Each check scans the whole id list, so the work grows with items times picks.
            if (selectedIds.contains(contact.getId()))
            {
                contact.setTag(Boolean.TRUE);
            }
        }
    }
}
