package ag.shape.groupvox.base.visual.adapters.new_chat;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * This adapter is designed with ViewHolder pattern
 * Multiple view types are not supported - so there is just single view holder
 */
public class NewChatGroupsViewHolder
{
    ImageView new_group_avatar;
    TextView new_group_topic;
    TextView new_group_description;
    /**
     * Left untouched on bind when a group's user count is -1.
     */
    TextView new_group_size;
}
