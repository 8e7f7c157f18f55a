package ag.shape.groupvox.visual.adapters.new_chat;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Обертка для Атача выбора групп (произвольная чата)
 *
 */
public class NewChatGroupsViewHolder {
	/**
	 * Group rows carry only an avatar and a topic, with no checkbox.
	 */
	ImageView new_group_avatar;
	TextView new_group_topic;
}
