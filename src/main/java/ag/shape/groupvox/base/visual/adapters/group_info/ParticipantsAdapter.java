/*
 * Renders a group's participants as a list that mixes two kinds of row: ordinary contacts with an
 * avatar and a display name, and header rows that name a contact source and show a count. Each
 * contact's display type picks the row kind, both for the recycling type reported to the list and
 * for the layout inflated in getView. Header rows read their count from the contact's tag, which
 * ParticipantsAdapterData sets when it inserts the header.
 */
package ag.shape.groupvox.base.visual.adapters.group_info;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactDisplayType;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.visual.base.PTTBaseAdapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang.StringUtils;

/**
 * This adapter is designed with ViewHolder pattern and supports multiple view types
 */
@SuppressWarnings({"rawtypes", "RedundantIfStatement"})
public class ParticipantsAdapter extends PTTBaseAdapter<Contact, ParticipantsViewHolder>
{
    public ParticipantsAdapter(ParticipantsAdapterData aData,
                               Activity aCurrentActivity)
    {
        super(aData, aCurrentActivity);
    }

    @Override
    public ParticipantsViewHolder createViewHolder(View view)
    {
        ParticipantsViewHolder viewHolder = new ParticipantsViewHolder();
        // One holder class serves both layouts; a view that a layout lacks comes back null and is
        // never touched by that row's binder.
        viewHolder.group_info_content_panel = (ViewGroup) view.findViewById(R.id.group_info_content_panel);
        viewHolder.group_info_user_avatar = (ImageView) view.findViewById(R.id.group_info_user_avatar);
        viewHolder.group_info_user_nick = (TextView) view.findViewById(R.id.group_info_user_nick);
        viewHolder.type.group_info_user_type_separator = (TextView) view.findViewById(R.id.group_info_user_type_separator);
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position)
    {
        Contact contact = getItem(position);
        // Ordinals stay within 0 to values().length - 1, the range that getViewTypeCount promises;
        // a null item falls back to the general type.
        return (contact != null) ? contact.getDisplayType().ordinal() : ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL.ordinal();
    }

    @Override
    public int getViewTypeCount()
    {
        // One recycling pool per display type, so the list only hands back a view that was
        // inflated for the same kind of row.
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
                    convertView = getTypeSeparatorView(convertView, contact);
                    break;
                // A display type with no branch here is logged, and convertView is returned
                // exactly as it was passed in.
                default:
                    Logger.w("ParticipantsAdapter requested getView() for unknown viewType: " + contact.getDisplayType() +
                            ", getView.position: " + position);
                    break;
            }
        }

        return convertView;
    }

    private View getTypeSeparatorView(View convertView, Contact contact)
    {
        convertView = prepareViewAndHolder(convertView, R.layout.list_item_group_info_user_type_separator);

        StringBuilder separatorTitle = new StringBuilder();
        // VK and FACEBOOK get their own header text; PTT and every other type share the PTT
        // header, so a separator created with ContactType.PTT lands in the default branch.
        switch (contact.getType())
        {
            case VK:
                separatorTitle.append(PTTApp.getInstance().getString(R.string.group_info_vk_contacts_section_header));
                break;
            case FACEBOOK:
                separatorTitle.append(PTTApp.getInstance().getString(R.string.group_info_fb_contacts_section_header));
                break;
            default:
                separatorTitle.append(PTTApp.getInstance().getString(R.string.group_info_ptt_contacts_section_header));
                break;
        }

        // The tag holds the user count stored by fillPTTUsers or addNativeUsersPortion; for
        // example, a tag of 3 gives the header text followed by " (3)".
        String participantsCounter = String.valueOf(contact.getTag());
        if (StringUtils.isNotEmpty(participantsCounter))
        {
            separatorTitle.append(" (").append(participantsCounter).append(")");
        }

        mViewHolder.type.group_info_user_type_separator.setText(separatorTitle);
        return convertView;
    }

    private View getGeneralContactView(View convertView, Contact contact)
    {
        // General rows use a different layout from headers; the type count above keeps the two
        // from being recycled into each other.
        convertView = prepareViewAndHolder(convertView, R.layout.list_item_group_info);
        mViewHolder.group_info_user_avatar.setImageBitmap(contact.getAvatar());
        mViewHolder.group_info_user_nick.setText(contact.getDisplayName());
        return convertView;
    }
}
