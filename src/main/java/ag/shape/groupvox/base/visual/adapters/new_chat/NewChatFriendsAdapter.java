/*
 * Lists contacts with an avatar, a display name and a checkbox for picking chat members, and
 * stores each pick in the contact's tag. Both the row panel and the checkbox toggle that tag, and
 * each bind reads the tag back, so reused rows show the right state. NewChatFriendsAdapterData
 * reads the same tags to report which contacts were picked.
 */
package ag.shape.groupvox.base.visual.adapters.new_chat;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.visual.base.PTTBaseAdapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * This adapter is designed with ViewHolder pattern
 */
public class NewChatFriendsAdapter extends PTTBaseAdapter<Contact, NewChatFriendsViewHolder>
{
    public NewChatFriendsAdapter(NewChatFriendsAdapterData aData,
                                 Activity aCurrentActivity)
    {
        super(aData, aCurrentActivity);
    }

    @Override
    public NewChatFriendsViewHolder createViewHolder(View view)
    {
        NewChatFriendsViewHolder viewHolder = new NewChatFriendsViewHolder();
        viewHolder.new_friend_content_panel = (ViewGroup) view.findViewById(R.id.new_friend_content_panel);
        viewHolder.new_friend_avatar = (ImageView) view.findViewById(R.id.new_friend_avatar);
        viewHolder.new_friend_nick = (TextView) view.findViewById(R.id.new_friend_nick);
        viewHolder.new_friend_checked = (CheckBox) view.findViewById(R.id.new_friend_checked);
        return viewHolder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Contact contact = getItem(position);
        if (contact != null)
        {
            convertView = prepareViewAndHolder(convertView, R.layout.list_item_new_chat_friends);

            // Listeners are set again on every bind because a reused view's old listeners still
            // hold the previous row's contact.
            mViewHolder.new_friend_content_panel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    processCheckboxClick(v, contact, false);
                }
            });

            mViewHolder.new_friend_avatar.setImageBitmap(contact.getAvatar());
            mViewHolder.new_friend_nick.setText(contact.getDisplayName());

            // Any tag other than Boolean.TRUE, null included, shows as unchecked.
            mViewHolder.new_friend_checked.setChecked(Boolean.TRUE.equals(contact.getTag()));
            mViewHolder.new_friend_checked.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    processCheckboxClick(v, contact, true);
                }
            });
            mViewHolder.new_friend_checked.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * When v is the checkbox, findViewById returns v itself since its id matches; when v is the
     * panel, the search runs through the panel's children.
     */
    private void processCheckboxClick(View v, Contact contact, boolean checkboxItselfClicked)
    {
        if (v != null && contact != null)
        {
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.new_friend_checked);

            boolean isChecked;
            if (checkboxItselfClicked)
            {
                // Android has already flipped the box before calling the click listener, so its
                // current state is the new choice.
                isChecked = checkBox.isChecked();
            }
            else
            {
                // A panel click flips the stored pick instead; for example, a null tag becomes
                // true.
                isChecked = !Boolean.TRUE.equals(contact.getTag());
            }
            contact.setTag(isChecked);

            if (!checkboxItselfClicked)
            {
                // Only the panel path needs to sync the box, because on the checkbox path the box
                // already shows the new state.
                checkBox.setChecked(isChecked);
            }
        }
    }
}
