/*
 * Asks the user to confirm logging out, naming the current FB user in the message. The name passes
 * through the fragment arguments so it is still there when the system recreates the dialog, and
 * the buttons report to the host through BaseDialog.
 */
package ag.shape.groupvox.visual.dialogs;

import ag.shape.groupvox.R;
import ag.shape.groupvox.visual.base.BaseDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

public class LogoutConfirmDialog extends BaseDialog {
	private static final String FB_USER_NAME_FRAGMENT_ARG_KEY = "fb-user-name";

	private String mFBusername;

	/**
	 * Needed when the system recreates the fragment; the user name then comes from the arguments.
	 */
	public LogoutConfirmDialog() {
		super();
	}

	public LogoutConfirmDialog(String currentFBname) {
		super();
		final Bundle args = new Bundle();
		args.putString(FB_USER_NAME_FRAGMENT_ARG_KEY, currentFBname);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			mFBusername = args.getString(FB_USER_NAME_FRAGMENT_ARG_KEY);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The name fills the format argument of the string resource; if no arguments were set,
		// mFBusername is null and the message is formatted with a null argument.
		builder.setMessage(getString(R.string.logout_confirmation_text, mFBusername));
		setupDefaultPositiveClickListener(builder);
		setupDefaultNegativeClickListener(builder);
		return builder.create();
	}

	@Override
	public void showNow(FragmentManager manager) {
		show(manager, "logout-confirmation-dialog");
	}
}
