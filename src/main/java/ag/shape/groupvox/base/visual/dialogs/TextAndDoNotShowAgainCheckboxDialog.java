/*
 * Base alert whose body is an inflated layout with a message view and a "do not show again"
 * checkbox. The text is stored as a fragment argument, restored in onCreate and placed in the view
 * by onCreateDialog. Callers read the checkbox state through isDoNotShowAgainEnabled.
 */
package ag.shape.groupvox.base.visual.dialogs;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.visual.base.BaseDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public abstract class TextAndDoNotShowAgainCheckboxDialog extends BaseDialog{
    private static final String ALERT_TEXT_FRAGMENT_ARG_KEY = "alert-text";

	/**
	 * Assigned only in onCreateDialog, so it is null until the dialog view has been built.
	 */
	protected CheckBox mDoNotShowCheckbox;

	protected String mAlertText;

	public TextAndDoNotShowAgainCheckboxDialog() {
		super();
	}

	public TextAndDoNotShowAgainCheckboxDialog(String alertText) {
		super();
		addStringConstructorArg(ALERT_TEXT_FRAGMENT_ARG_KEY, alertText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			mAlertText = args.getString(ALERT_TEXT_FRAGMENT_ARG_KEY);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is passed because the layout is attached to the alert through setView, not to
		// a view group.
		final View layout = inflater.inflate(R.layout.alert_with_donotshowagain_checkbox, null);
		mDoNotShowCheckbox = (CheckBox) layout.findViewById(R.id.do_not_show_again_checkbox);
		final TextView messageView = (TextView) layout.findViewById(R.id.do_not_show_again_alert_text);
		// mAlertText is null if there were no arguments, and the view is then given null text.
		messageView.setText(mAlertText);
		builder.setView(layout);
		setupDefaultPositiveClickListener(builder);
		setupDefaultNegativeClickListener(builder);
		return builder.create();
	}

	public boolean isDoNotShowAgainEnabled() {
		// Returns false before onCreateDialog has run, and false whenever the box is unchecked.
		return (mDoNotShowCheckbox != null && mDoNotShowCheckbox.isChecked());
	}

}
