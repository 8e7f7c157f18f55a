/*
 * Lists groups with an avatar, the display topic, a rounded user count and an optional
 * description, and supports jumping by letter through a section indexer built from the groups'
 * topics. The indexer is rebuilt in the constructor and before each change or invalidation notice,
 * so section positions follow the current items. Each optional field is set or cleared on every
 * bind because row views are reused.
 */
package ag.shape.groupvox.base.visual.adapters.new_chat;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.utils.Utils;
import ag.shape.groupvox.base.visual.base.PTTBaseAdapter;
import ag.shape.groupvox.base.visual.components.CursorLessAlphabetIndexer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("rawtypes")
public class NewChatGroupsAdapter extends PTTBaseAdapter<Group, NewChatGroupsViewHolder> implements SectionIndexer
{
    private final CursorLessAlphabetIndexer mAlphabetIndexer = new CursorLessAlphabetIndexer();
    private final NewChatGroupsAdapterData mGroupsAdapterData;

    public NewChatGroupsAdapter(NewChatGroupsAdapterData aData,
                                Activity aCurrentActivity)
    {
        super(aData, aCurrentActivity);
        mGroupsAdapterData = aData;
        // Built once here so that sections exist before the first notify call.
        updateSectionIndexer();
    }

    @Override
    public NewChatGroupsViewHolder createViewHolder(View view)
    {
        NewChatGroupsViewHolder viewHolder = new NewChatGroupsViewHolder();
        viewHolder.new_group_avatar = (ImageView) view.findViewById(R.id.new_group_avatar);
        viewHolder.new_group_topic = (TextView) view.findViewById(R.id.new_group_topic);
        viewHolder.new_group_description = (TextView) view.findViewById(R.id.new_group_description);
        viewHolder.new_group_size = (TextView) view.findViewById(R.id.new_group_size);
        return viewHolder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Group group = getItem(position);
        if (group != null)
        {
            convertView = prepareViewAndHolder(convertView, R.layout.list_item_new_chat_groups);
            mViewHolder.new_group_avatar.setImageBitmap(group.getAvatar());
            mViewHolder.new_group_topic.setText(group.getDisplayTopic());
            int count = group.getUsersCount();
            // -1 means the users count is unknown
            if (count != -1)
            {
                // Known counts are passed through Utils.roundUsersSize to get the display text.
                mViewHolder.new_group_size.setText(Utils.roundUsersSize(count));
            }
            else
            {
                // Cleared rather than left alone, so a reused row doesn't keep another group's
                // count.
                mViewHolder.new_group_size.setText("");
            }
            String description = group.getDescription();
            if (StringUtils.isNotEmpty(description))
            {
                mViewHolder.new_group_description.setText(description);
                mViewHolder.new_group_description.setVisibility(View.VISIBLE);
            }
            else
            {
                // GONE rather than INVISIBLE, so the row collapses when there is no text; the
                // VISIBLE call above undoes this for reused rows.
                mViewHolder.new_group_description.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Rebuilt before super notifies, since observers may ask for sections as soon as they hear
        // of the change.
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
        // Answers from the index as last rebuilt; positions follow the order of getTopicsList.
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
        // Indexed by the stored topic while rows show getDisplayTopic, so the letters follow the
        // stored value.
        mAlphabetIndexer.setItemsToIndex(mGroupsAdapterData.getTopicsList());
    }
}
