package ag.shape.groupvox.visual.dialogs;

import ag.shape.groupvox.R;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.visual.base.BaseDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * Asks the user to confirm closing a chat. getChat() gives the host the chat that was confirmed.
 */
public class CloseChatConfirmDialog extends BaseDialog {
	private Group mChat;

	/**
	 * chat must not be null, since the title and toString both read it.
	 */
	public CloseChatConfirmDialog(Group chat) {
		if (chat == null) {
			throw new NullPointerException("Can't create close confirmation dialog for NULL chat");
		}
		mChat = chat;
	}

	public Group getChat() {
		return mChat;
	}

	@Override
	public void showNow(FragmentManager manager) {
		// This tag identifies the dialog in the FragmentManager.
		show(manager, "leave-chat-confirmation");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mChat.getDisplayTopic());
		builder.setMessage(R.string.close_chat_confirmation_text);
		setupDefaultPositiveClickListener(builder);
		setupDefaultNegativeClickListener(builder);
		return builder.create();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{topic=" + mChat.getDisplayTopic() + "groupId=" + mChat.getId() + "}";
	}
}
