package ag.shape.groupvox.visual.dialogs;

import ag.shape.groupvox.R;
import ag.shape.groupvox.visual.base.BaseDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * Asks the user to confirm deleting the stored media files. The host deletes them on the
 * positive click.
 */
public class ClearMediaDataConfirmDialog extends BaseDialog {

	@Override
	public void showNow(FragmentManager manager) {
		show(manager, "clear-media-data-confirmation");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.clear_media_data_confirmation_text);
		setupDefaultPositiveClickListener(builder);
		setupDefaultNegativeClickListener(builder);
		return builder.create();
	}
}
