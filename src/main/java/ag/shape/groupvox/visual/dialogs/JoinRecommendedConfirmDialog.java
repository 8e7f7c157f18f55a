/*
 * Asks the user to confirm joining a recommended group. The group, its list position and a
 * call-source string are stored as arguments and restored in onCreate, which requires the group.
 * The dialog is titled with the group topic and its positive button carries the join label. The
 * position and source are not displayed; the getters return them to whoever handles the result.
 */
package ag.shape.groupvox.visual.dialogs;

import ag.shape.groupvox.R;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.visual.base.BaseDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

public class JoinRecommendedConfirmDialog extends BaseDialog {

	private static final String GROUP_FRAGMENT_ARG_KEY = "group";
	private static final String POSITION_FRAGMENT_ARG_KEY = "position";
	private static final String SOURCE_FRAGMENT_ARG_KEY = "source";

	private Group mGroup;
	private int mPosition;
	private String mCallSource;

	public JoinRecommendedConfirmDialog() {
		super();
	}

	/**
	 * The group is not checked here; a null group is rejected only when onCreate reads it back.
	 */
	public JoinRecommendedConfirmDialog(Group group, int position, String callSource) {
		super();
		final Bundle args = new Bundle();
		args.putParcelable(GROUP_FRAGMENT_ARG_KEY, group);
		args.putInt(POSITION_FRAGMENT_ARG_KEY, position);
		args.putString(SOURCE_FRAGMENT_ARG_KEY, callSource);
		setArguments(args);
	}

	@Override
	public void showNow(FragmentManager manager) {
		// The fixed tag is the name under which the fragment manager holds this dialog.
		show(manager, "join-recommended-confirmation");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			mGroup = args.getParcelable(GROUP_FRAGMENT_ARG_KEY);
			if (mGroup == null) {
				throw new NullPointerException("Can't onCreate close confirmation dialog for NULL group");
			}
			// getInt yields 0 if the key is missing, so an absent position reads as 0.
			mPosition = args.getInt(POSITION_FRAGMENT_ARG_KEY);
			mCallSource = args.getString(SOURCE_FRAGMENT_ARG_KEY);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.join_recommended_group_confirmation);
		builder.setTitle(mGroup.getDisplayTopic());
		// The positive button shows the join label; the negative button keeps the BaseDialog
		// default.
		setupDefaultPositiveClickListener(builder, getString(R.string.recommended_groups_context_menu_join));
		setupDefaultNegativeClickListener(builder);
		return builder.create();
	}

	public Group getGroup(){
		return mGroup;
	}

	public int getPosition(){
		return mPosition;
	}

	public String getCallSource(){
		return mCallSource;
	}

}
