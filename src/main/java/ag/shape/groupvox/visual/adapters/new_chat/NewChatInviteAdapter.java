/*
 * Lists contacts to invite, with two kinds of row picked by each contact's display type: normal
 * rows with an avatar and a nickname, and separator-type rows drawn with a separate layout that
 * shows only the nickname text. The display type drives both the recycling type reported to the
 * list and the layout chosen in getView, so each reused view matches its kind of row.
 */
package ag.shape.groupvox.visual.adapters.new_chat;

import ag.shape.groupvox.R;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactDisplayType;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.visual.base.PTTBaseAdapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * This adapter is designed with ViewHolder pattern and supports multiple view types
 */
public class NewChatInviteAdapter extends PTTBaseAdapter<Contact, NewChatInviteViewHolder>
{
    public NewChatInviteAdapter(NewChatInviteAdapterData aData,
                                Activity aCurrentActivity)
    {
        super(aData, aCurrentActivity);
    }

    @Override
    public NewChatInviteViewHolder createViewHolder(View view)
    {
        NewChatInviteViewHolder viewHolder = new NewChatInviteViewHolder();
        // Both layouts share this holder, so each layout must define the ids its own binder writes
        // to; the separator binder uses only the nickname.
        viewHolder.contact_avatar = (ImageView) view.findViewById(R.id.new_chat_invite_tab_contact_avatar);
        viewHolder.contact_nickname = (TextView) view.findViewById(R.id.new_chat_invite_tab_contact_nick);
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position)
    {
        Contact contact = getItem(position);
        // A null item falls back to the general ordinal, which keeps every value below
        // getViewTypeCount.
        return (contact != null) ? contact.getDisplayType().ordinal() : ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL.ordinal();
    }

    @Override
    public int getViewTypeCount()
    {
        // One recycling pool per display type, so a view is never reused for the other kind of
        // row.
        return ContactDisplayType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Contact contact = getItem(position);
        if (contact != null)
        {
            switch (contact.getDisplayType())
            {
                case CONTACT_DISPLAY_TYPE_GENERAL:
                    convertView = getGeneralContactView(convertView, contact);
                    break;
                case CONTACT_DISPLAY_TYPE_SEPARATOR:
                    // Separator-type contacts are drawn by getLastItemView with the layout for
                    // inviting native friends.
                    convertView = getLastItemView(convertView, contact);
                    break;
                default:
                    // A display type with no branch is logged, and convertView is returned as it
                    // was passed in.
                    Logger.w("NewChatInviteAdapter requested getView() for unknown viewType: " + contact.getDisplayType() +
                            ", getView.position: " + position);
                    break;
            }
        }

        return convertView;
    }

    private View getLastItemView(View convertView, Contact contact)
    {
        convertView = prepareViewAndHolder(convertView, R.layout.list_item_new_chat_invite_native_friends);
        // Only the nickname is bound; no avatar is set for this kind of row.
        mViewHolder.contact_nickname.setText(contact.getNick());
        return convertView;
    }

    private View getGeneralContactView(View convertView, Contact contact)
    {
        convertView = prepareViewAndHolder(convertView, R.layout.list_item_new_chat_invite);
        mViewHolder.contact_avatar.setImageBitmap(contact.getAvatar());
        mViewHolder.contact_nickname.setText(contact.getNick());
        return convertView;
    }
}
