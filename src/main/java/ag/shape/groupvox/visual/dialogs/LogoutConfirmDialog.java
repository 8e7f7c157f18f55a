package ag.shape.groupvox.visual.dialogs;

import ag.shape.groupvox.R;
import ag.shape.groupvox.visual.base.BaseDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * Asks the user to confirm logout, naming the current FB user in the message.
 */
public class LogoutConfirmDialog extends BaseDialog {
	private String mFBusername;

	public LogoutConfirmDialog(String currentFBname) {
		this.mFBusername = currentFBname;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// currentFBname fills the format argument of logout_confirmation_text.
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
