/*
 * Confirmation dialog for closing a chat. The chat goes into the fragment arguments at
 * construction, is read back in onCreate, and then titles the dialog built in onCreateDialog. Both
 * buttons report to the host through BaseDialog, and the host can read the chat back with getChat.
 */
package ag.shape.groupvox.visual.dialogs;

import ag.shape.groupvox.R;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.visual.base.BaseDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

public class CloseChatConfirmDialog extends BaseDialog {
	private static final String GROUP_FRAGMENT_ARG_KEY = "group";

	private Group mChat;

	public CloseChatConfirmDialog() {
		super();
	}

	public CloseChatConfirmDialog(Group chat) {
		super();
		// The chat is checked here because onCreateDialog and toString dereference it without a
		// null check.
		if (chat == null) {
			throw new NullPointerException("Can't create close confirmation dialog for NULL chat");
		}
		final Bundle args = new Bundle();
		args.putParcelable(GROUP_FRAGMENT_ARG_KEY, chat);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		// Arguments are absent when the no-argument constructor was used without setArguments,
		// which leaves mChat null.
		if (args != null) {
			mChat = args.getParcelable(GROUP_FRAGMENT_ARG_KEY);
		}
	}

	public Group getChat() {
		return mChat;
	}

	@Override
	public void showNow(FragmentManager manager) {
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
