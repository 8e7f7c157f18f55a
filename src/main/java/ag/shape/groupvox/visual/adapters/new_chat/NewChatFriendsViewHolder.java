package ag.shape.groupvox.visual.adapters.new_chat;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Обертка для Атача выбора друзей (произвольная чата)
 *
 */
public class NewChatFriendsViewHolder {

	/*
	 * Друг. Плашка Друга содержит: - Аватар - Ник Друга - Checkbox выбора
	 */
	ViewGroup new_friend_content_panel;
	ImageView new_friend_avatar;
	TextView new_friend_nick;
	/**
	 * Its checked state mirrors the contact's tag, which the adapter sets.
	 */
	CheckBox new_friend_checked;
}
