package ag.shape.groupvox.base.visual.adapters.friends_list;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * This adapter is designed with ViewHolder pattern
 * Multiple view types are not supported - so there is just single view holder
 */
public class FriendsListViewHolder
{
    /**
     * Filled by FriendsListAdapter.createViewHolder from the row layout.
     */
    ImageView contact_avatar;
    TextView contact_nickname;
}
