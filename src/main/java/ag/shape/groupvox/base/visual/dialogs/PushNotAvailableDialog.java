/*
 * Text-and-checkbox dialog that adds nothing beyond passing its text to the parent.
 */
package ag.shape.groupvox.base.visual.dialogs;

public class PushNotAvailableDialog extends TextAndDoNotShowAgainCheckboxDialog {

	public PushNotAvailableDialog() {
		super();
	}

	public PushNotAvailableDialog(String pushNotAvailableText) {
		super(pushNotAvailableText);
	}

}
