/*
 * Holds the views of one chat list row; ChatsAdapter fills its fields once and reuses them on
 * recycled rows.
 */
package ag.shape.groupvox.visual.adapters.chats;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ChatsViewHolder {
	ViewGroup chats_list_content_panel;
	ImageView chats_list_avatar;
	TextView chats_list_unread_counter;
	TextView chats_list_topic;
	TextView chats_list_secondary_text;
	TextView chats_list_last_modified;
}
