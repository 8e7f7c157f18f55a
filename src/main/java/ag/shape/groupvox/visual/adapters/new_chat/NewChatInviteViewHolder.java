/*
 * Holds the avatar and nickname views of one invite list row.
 */
package ag.shape.groupvox.visual.adapters.new_chat;

import android.widget.ImageView;
import android.widget.TextView;

public class NewChatInviteViewHolder {

    ImageView contact_avatar;
    TextView contact_nickname;
}
