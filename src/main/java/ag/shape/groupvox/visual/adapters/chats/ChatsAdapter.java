/*
 * Renders each Group of the chat list as a row. getView reuses or inflates the list_item_chats
 * layout through prepareViewAndHolder, then fills the holder's views from the group's
 * participants, topic, last-modified time, avatar, unread count and Facebook flag.
 * ChatsAdapterData supplies and orders the groups, and ChatsViewHolder caches the looked-up views
 * so later binds of a recycled row skip the findViewById calls.
 */
package ag.shape.groupvox.visual.adapters.chats;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.utils.UIUtils;
import ag.shape.groupvox.visual.base.PTTBaseAdapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ChatsAdapter extends PTTBaseAdapter<Group, ChatsViewHolder> {
	public ChatsAdapter(ChatsAdapterData aData, Activity aCurrentActivity) {
		super(aData, aCurrentActivity);
	}

	@Override
	public ChatsViewHolder createViewHolder(View view) {
		// Looks up every row view once, so later binds of the same view reuse these references.
		ChatsViewHolder viewHolder = new ChatsViewHolder();
		viewHolder.chats_list_content_panel = (ViewGroup)view.findViewById(R.id.chats_list_content_panel);
		viewHolder.chats_list_avatar = (ImageView) view.findViewById(R.id.chats_list_avatar);
		viewHolder.chats_list_unread_counter = (TextView) view.findViewById(R.id.chats_list_unread_counter);
		viewHolder.chats_list_topic = (TextView) view.findViewById(R.id.chats_list_topic);
		viewHolder.chats_list_secondary_text = (TextView) view.findViewById(R.id.chats_list_secondary_text);
		viewHolder.chats_list_last_modified = (TextView) view.findViewById(R.id.chats_list_last_modified);

		return viewHolder;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Group group = getItem(position);
		// A null item returns convertView exactly as it was passed in, which may be null.
		if (group != null) {
			convertView = prepareViewAndHolder(convertView, R.layout.list_item_chats);
			List<Contact> groupParticipants = group.getParticipants();
			int participantsCount = groupParticipants.size();
			
			// background
			if (participantsCount == 0) {
				mViewHolder.chats_list_content_panel.setBackgroundResource(R.drawable.empty_chat_background);
			} else {
				mViewHolder.chats_list_content_panel.setBackgroundResource(R.drawable.chats_list_item_bg);
			}
			
			// secondary text
			if (participantsCount <= 1 && !group.isFacebookBased()) {
				mViewHolder.chats_list_secondary_text.setVisibility(View.INVISIBLE);
			}  else {
				String friendsCountStr = PTTApp
						.getInstance()
						.getString(R.string.chatlist_participants_count_format, participantsCount);
				
				mViewHolder.chats_list_secondary_text.setText(friendsCountStr);
				mViewHolder.chats_list_secondary_text.setVisibility(View.VISIBLE);
			}
			
			// general text
			mViewHolder.chats_list_topic.setText(group.getDisplayTopic());
			mViewHolder.chats_list_last_modified.setText(UIUtils.getLastModifiedFormatted(group.getLastModified()));
			
			// avatar
			if (participantsCount > 0)
				mViewHolder.chats_list_avatar.setImageBitmap(group.getAvatar());
			else
				mViewHolder.chats_list_avatar.setImageBitmap(PTTApp.getInstance().getImagesStore().getNoAvatarGroupBitmap());
			
			// unread counter
			int unreadCount = group.getUnreadMessagesCount();
			// Each branch sets text or visibility explicitly, because a recycled row still carries
			// the previous group's values. A zero count removes the badge from the layout with
			// GONE.
			if (unreadCount > 0) {
				mViewHolder.chats_list_unread_counter.setText(String.valueOf(unreadCount));
				mViewHolder.chats_list_unread_counter.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.chats_list_unread_counter.setVisibility(View.GONE);
			}
			// Staying null clears the left drawable, so a row recycled from a Facebook group does
			// not keep the icon.
			Drawable fbActiveIcon = null;
			if (group.isFacebookBased()){
				fbActiveIcon = PTTApp.getInstance().getResources().getDrawable(R.drawable.facebook_onl);
			}
			mViewHolder.chats_list_topic.setCompoundDrawablesWithIntrinsicBounds(fbActiveIcon, null, null, null);
		}
		return convertView;
	}
}
