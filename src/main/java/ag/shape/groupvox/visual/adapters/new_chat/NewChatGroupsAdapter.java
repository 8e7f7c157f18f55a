/*
 * Shows selectable groups for a new chat, one row per Group with its avatar and display topic.
 * createViewHolder captures the two widgets once per inflated row, and getView refills them for
 * each position.
 */
package ag.shape.groupvox.visual.adapters.new_chat;

import ag.shape.groupvox.R;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.visual.base.PTTBaseAdapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Атач выбора групп для произвольной чаты
 */
public class NewChatGroupsAdapter extends PTTBaseAdapter<Group, NewChatGroupsViewHolder> {

	public NewChatGroupsAdapter(NewChatGroupsAdapterData aData,
			Activity aCurrentActivity) {
		super(aData, aCurrentActivity);
	}
	
	@Override
    public NewChatGroupsViewHolder createViewHolder(View view) {
        NewChatGroupsViewHolder viewHolder = new NewChatGroupsViewHolder();
		
        viewHolder.new_group_avatar = (ImageView) view.findViewById(R.id.new_group_avatar);
        viewHolder.new_group_topic = (TextView) view.findViewById(R.id.new_group_topic);
		
		return viewHolder;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Group groupChat = getItem(position);
		// A null item leaves convertView untouched, so the row comes back as passed in, possibly
		// null.
		if (groupChat != null) {
			// prepare View and its ViewHolder:
			convertView = prepareViewAndHolder(convertView, R.layout.list_item_new_chat_groups);
			
			// View should be filled with data here:
			mViewHolder.new_group_avatar.setImageBitmap(groupChat.getAvatar());
			// Both widgets are rewritten on every call so a recycled row shows nothing from its
			// previous group.
			mViewHolder.new_group_topic.setText(groupChat.getDisplayTopic());
		}
		
		return convertView;
	}
}
