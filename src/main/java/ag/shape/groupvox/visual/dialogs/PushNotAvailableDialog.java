package ag.shape.groupvox.visual.dialogs;

import android.support.v4.app.FragmentManager;

public class PushNotAvailableDialog extends TextAndDoNotShowAgainCheckboxDialog {

	/**
	 * Needed when the system recreates the fragment; the text then comes from the arguments.
	 */
	public PushNotAvailableDialog() {
		super();
	}

	public PushNotAvailableDialog(String alertText) {
		super(alertText);
	}

	@Override
	public void showNow(FragmentManager manager) {
		// Uses the same fragment tag as the superclass default.
		show(manager, "pushNotAvailable-alert");
	}
}
