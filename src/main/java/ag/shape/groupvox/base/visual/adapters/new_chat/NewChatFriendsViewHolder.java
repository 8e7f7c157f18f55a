package ag.shape.groupvox.base.visual.adapters.new_chat;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * This adapter is designed with ViewHolder pattern
 * Multiple view types are not supported - so there is just single view holder
 */
public class NewChatFriendsViewHolder
{
    ViewGroup new_friend_content_panel;
    ImageView new_friend_avatar;
    TextView new_friend_nick;
    /**
     * Its checked state mirrors the contact tag and is reset on every bind.
     */
    CheckBox new_friend_checked;
}
