package ag.shape.groupvox.visual.dialogs;

import ag.shape.groupvox.R;
import ag.shape.groupvox.visual.base.BaseDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * Tells the user that the FB access token has expired. The host opens sign-in on the positive
 * click.
 */
public class FBTokenExpiredDialog extends BaseDialog {

	@Override
	public void showNow(FragmentManager manager) {
		show(manager, "fb-token-expired-alert");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.fb_token_has_expired_message);
		setupDefaultPositiveClickListener(builder);
		return builder.create();
	}
}
