/*
 * Holds the contacts for the new-chat invite list in insertion order. After a non-empty fill it
 * appends one separator-type placeholder contact, labelled from a string resource, as the last
 * row.
 */
package ag.shape.groupvox.visual.adapters.new_chat;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactDisplayType;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.visual.base.PTTBaseAdapterData;

import java.util.List;

public class NewChatInviteAdapterData extends PTTBaseAdapterData<Contact>{

    public NewChatInviteAdapterData() {
        // A null comparator keeps insertion order, so the appended placeholder stays at the end.
        super(null);
    }

    @Override
    public void fillItems(List<Contact> items) {
        super.fillItems(items);
        // A null or empty list gets no placeholder row.
        if (items != null && items.size() > 0) {
            // Trailing separator item that opens the full native friends list
            Contact allNativeFriendsItem = new Contact("#fake_contact#all_native_friends",
                    PTTApp.getInstance().getString(R.string.show_all_native_friends_list_item),
                    ContactType.PTT,
                    ContactDisplayType.CONTACT_DISPLAY_TYPE_SEPARATOR,
                    "", false);
            addItem(allNativeFriendsItem);
        }
    }

}
