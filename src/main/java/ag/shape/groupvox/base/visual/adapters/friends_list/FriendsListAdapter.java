/*
 * Shows contacts as rows with an avatar and a nickname, and lets the list jump by letter through a
 * section indexer built from the data's nicknames. The indexer is rebuilt in the constructor and
 * before every change or invalidation notice, so section lookups match the data the list is about
 * to redraw. Each row's contact comes from the base adapter's item lookup, and its views are
 * filled through the holder left in mViewHolder by prepareViewAndHolder.
 */
package ag.shape.groupvox.base.visual.adapters.friends_list;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.visual.base.PTTBaseAdapter;
import ag.shape.groupvox.base.visual.components.CursorLessAlphabetIndexer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

@SuppressWarnings("rawtypes")
public class FriendsListAdapter extends PTTBaseAdapter<Contact, FriendsListViewHolder> implements SectionIndexer
{
    /**
     * Needs no cursor: it is given a plain list of strings, and all three SectionIndexer calls
     * below are passed to it unchanged.
     */
    private final CursorLessAlphabetIndexer mAlphabetIndexer = new CursorLessAlphabetIndexer();
    private final FriendsListAdapterData mFriendsListAdapterData;

    public FriendsListAdapter(FriendsListAdapterData aData,
                              Activity aCurrentActivity)
    {
        super(aData, aCurrentActivity);
        mFriendsListAdapterData = aData;
        // Built once here so getSections and the position lookups work before the first notify
        // call.
        updateSectionIndexer();
    }

    @Override
    public FriendsListViewHolder createViewHolder(View view)
    {
        FriendsListViewHolder viewHolder = new FriendsListViewHolder();
        viewHolder.contact_avatar = (ImageView) view.findViewById(R.id.friends_list_contact_avatar);
        viewHolder.contact_nickname = (TextView) view.findViewById(R.id.friends_list_contact_nick);
        return viewHolder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Contact contact = getItem(position);

        // A null item leaves convertView as it was passed in.
        if (contact != null)
        {
            convertView = prepareViewAndHolder(convertView, R.layout.list_item_friends_list);
            mViewHolder.contact_avatar.setImageBitmap(contact.getAvatar());
            mViewHolder.contact_nickname.setText(contact.getNick());
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Rebuilt before super notifies, because observers may ask for sections as soon as they
        // hear of the change.
        updateSectionIndexer();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated()
    {
        updateSectionIndexer();
        super.notifyDataSetInvalidated();
    }

    @Override
    public int getPositionForSection(int section)
    {
        return mAlphabetIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position)
    {
        return mAlphabetIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections()
    {
        return mAlphabetIndexer.getSections();
    }

    private void updateSectionIndexer()
    {
        // Section positions are handed back to the list as item positions, so they only line up if
        // the nicknames come in item order.
        mAlphabetIndexer.setItemsToIndex(mFriendsListAdapterData.getNicknamesList());
    }
}
