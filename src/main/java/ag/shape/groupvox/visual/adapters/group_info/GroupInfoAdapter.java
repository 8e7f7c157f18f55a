/*
 * Lists group members as rows of two kinds: ordinary contacts with avatar and nick, and separator
 * rows titled by contact type. The item view type is the ordinal of the contact's display type,
 * and the view type count equals the number of ContactDisplayType values, so each kind recycles
 * only its own layout. getView dispatches on the display type to a builder that first readies the
 * view and holder through prepareViewAndHolder and then fills the holder's widgets.
 */
package ag.shape.groupvox.visual.adapters.group_info;

import ag.shape.groupvox.R;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactDisplayType;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.visual.base.PTTBaseAdapter;
import ag.shape.groupvox.visual.base.PTTBaseAdapterData;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Атач членов группы
 *
 */
public class GroupInfoAdapter extends PTTBaseAdapter<Contact, GroupInfoViewHolder> {

    public GroupInfoAdapter(PTTBaseAdapterData<Contact> aData,
            Activity aCurrentActivity) {
        super(aData, aCurrentActivity);
    }

    @Override
    public GroupInfoViewHolder createViewHolder(View view) {
        GroupInfoViewHolder viewHolder = new GroupInfoViewHolder();

        // The same lookup runs on both layouts; any id missing from the inflated layout gives null
        // from findViewById, so only the fields for that row kind are usable.
        viewHolder.group_info_content_panel = (ViewGroup) view.findViewById(R.id.group_info_content_panel);
        viewHolder.group_info_user_avatar = (ImageView) view.findViewById(R.id.group_info_user_avatar);
        viewHolder.group_info_user_nick = (TextView) view.findViewById(R.id.group_info_user_nick);

        viewHolder.type.group_info_user_type_separator = (TextView) view.findViewById(R.id.group_info_user_type_separator);

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        Contact msg = getItem(position);
        // A null item falls back to the GENERAL ordinal, so the result is always a valid view type
        // below getViewTypeCount.
        return msg != null ? msg.getDisplayType().ordinal() : ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of enum values, because every ordinal returned by
        // getItemViewType has to be below this count.
        return ContactDisplayType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Contact contact = getItem(position);
        // For a null contact, or an unhandled display type below, convertView is returned exactly
        // as passed in, which may be null.
        if (contact != null) {
            switch (contact.getDisplayType()) {
                case CONTACT_DISPLAY_TYPE_GENERAL:
                {
                    convertView = getGeneralContactView(convertView, contact);
                    break;
                }
                case CONTACT_DISPLAY_TYPE_SEPARATOR:
                {
                    convertView = getTypeSeparatorView(convertView, contact);
                    break;
                }
                default:
                {
                    Logger.w("GroupInfoAdapter requested getView() for unknown viewType: " + contact.getDisplayType() + ", getView.position: " + position);
                    break;
                }
            }
        }

        return convertView;
    }

    private View getTypeSeparatorView(View convertView, Contact contact) {
        // prepare View and its ViewHolder:
        final View view = prepareViewAndHolder(convertView, R.layout.list_item_group_info_user_type_separator);

        String separatorTitle;
        // FACEBOOK contacts get the title "Facebook"; every other contact type falls to
        // "GroupVox".
        switch (contact.getType()) {
            case FACEBOOK:
                separatorTitle = "Facebook";
                break;
            default:
                separatorTitle = "GroupVox";
                break;
        }

        // Set only after prepareViewAndHolder, so the holder used is the one for this row's
        // separator layout.
        mViewHolder.type.group_info_user_type_separator.setText(separatorTitle);

        return view;
    }

    /**
     * Выдать обычный Контакт
     */
    private View getGeneralContactView(View convertView, final Contact contact) {

        // prepare View and its ViewHolder:
        final View view = prepareViewAndHolder(convertView, R.layout.list_item_group_info);

        // Avatar and nick are rewritten on every call, so a recycled row never keeps the previous
        // contact's data.
        mViewHolder.group_info_user_avatar.setImageBitmap(contact.getAvatar());
        mViewHolder.group_info_user_nick.setText(contact.getNick());

        return view;
    }
}
