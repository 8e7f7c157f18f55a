/*
 * Lets the user edit a chat's topic. The group is passed through the fragment arguments,
 * onCreateDialog inflates an edit field prefilled with the group's display topic, and both buttons
 * report to the host. The host reads the typed text through getTopicEditText and the target group
 * through getGroup.
 */
package ag.shape.groupvox.visual.dialogs;

import ag.shape.groupvox.R;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.visual.base.BaseDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

public class SetChatTopicDialog extends BaseDialog {
	private static final String GROUP_FRAGMENT_ARG_KEY = "group";

	private Group mGroup;
	private EditText mTopicEditText;

	/**
	 * Needed when the system recreates the fragment; the group then comes from the arguments.
	 */
	public SetChatTopicDialog() {
		super();
	}

	public SetChatTopicDialog(Group currentGroup) {
		super();
		final Bundle args = new Bundle();
		args.putParcelable(GROUP_FRAGMENT_ARG_KEY, currentGroup);
		// A null group is accepted here, but onCreateDialog dereferences it, so callers must pass
		// a group.
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			mGroup = args.getParcelable(GROUP_FRAGMENT_ARG_KEY);
		}
	}

	@Override
	public void showNow(FragmentManager manager) {
		show(manager, "set-chat-topic-dialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_tex, null);
		builder.setView(view);
		builder.setTitle(getString(R.string.set_topic_header));

		// Kept in a field because the host reads the typed topic from this view after a button
		// click; it is null until the dialog has been created.
		mTopicEditText = (EditText) view.findViewById(R.id.dialog_edit_text_view);
		// TODO: This is edit, should suggest original text or clear?
		mTopicEditText.setText(mGroup.getDisplayTopic());

		setupDefaultPositiveClickListener(builder);
		setupDefaultNegativeClickListener(builder);

		return builder.create();
	}

	public Group getGroup() {
		return mGroup;
	}

	public EditText getTopicEditText() {
		return mTopicEditText;
	}
}
