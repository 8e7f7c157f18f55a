package ag.shape.groupvox.visual.adapters.new_chat;

import ag.shape.groupvox.R;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.visual.base.PTTBaseAdapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Атач выбора друзей
 */
public class NewChatFriendsAdapter extends PTTBaseAdapter<Contact, NewChatFriendsViewHolder> {

	public NewChatFriendsAdapter(NewChatFriendsAdapterData aData,
			Activity aCurrentActivity) {
		super(aData, aCurrentActivity);
	}
	
	@Override
    public NewChatFriendsViewHolder createViewHolder(View view) {
        NewChatFriendsViewHolder viewHolder = new NewChatFriendsViewHolder();
		
        viewHolder.new_friend_content_panel = (ViewGroup) view.findViewById(R.id.new_friend_content_panel);
        viewHolder.new_friend_avatar = (ImageView) view.findViewById(R.id.new_friend_avatar);
        viewHolder.new_friend_nick = (TextView) view.findViewById(R.id.new_friend_nick);
        viewHolder.new_friend_checked = (CheckBox) view.findViewById(R.id.new_friend_checked);
		
		return viewHolder;
	}
	
	/**
	 * Listeners are set again on every call and capture this position's contact, so a recycled row
	 * acts on the current item.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Contact contact = getItem(position);
		if (contact != null) {
			// prepare View and its ViewHolder:
			convertView = prepareViewAndHolder(convertView, R.layout.list_item_new_chat_friends);
			
			// click over root View of new friend item:
			mViewHolder.new_friend_content_panel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					processCheckboxClick (v, contact, false);
				}
			});
			
			mViewHolder.new_friend_avatar.setImageBitmap(contact.getAvatar());
			mViewHolder.new_friend_nick.setText(contact.getNick());
			
			// для обычных Контактов - надо ли отметить их как выбранные:
			mViewHolder.new_friend_checked.setChecked((Boolean.TRUE.equals(contact.getTag())));
			
			// click over checkbox of new friend item:
			mViewHolder.new_friend_checked.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					processCheckboxClick (v, contact, true);
				}
			});
			
			mViewHolder.new_friend_checked.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	/**
	 * Обработчик Click'а на выбранном новом Друге
	 * 
	 * @param v - клаченное View
	 * @param aContact - выбранный Друг нового Чата
	 * @param checkboxItselfClicked - true - клацнут на Checkbox, false - клацнуто на плашке Друга 
	 */
	private void processCheckboxClick (final View v, Contact aContact, boolean checkboxItselfClicked) {
		// findViewById also matches the view itself. When v is the checkbox, cb is v; when v is
		// the panel, cb is found in the panel's subtree.
		if ((v != null) && (aContact != null)) {
			boolean checked;
			CheckBox cb = (CheckBox)v.findViewById(R.id.new_friend_checked);
			if (checkboxItselfClicked) {
				// The CheckBox has already toggled before onClick runs, so this is the new state.
				checked = cb.isChecked();
				// something has been done with CheckBox - just save only its state:
				aContact.setTag(checked);
			} else {
				// was clicked on all panel - change Contact tag and CheckBox state:
				if (!Boolean.TRUE.equals(aContact.getTag())) {
					checked = true;
				} else {
					checked = false;
				}
				
				aContact.setTag(checked);
				cb.setChecked(checked);
			}
		}
	}
}
