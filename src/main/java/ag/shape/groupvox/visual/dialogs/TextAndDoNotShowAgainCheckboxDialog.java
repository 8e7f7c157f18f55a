/*
 * Base for alert dialogs that show a text with a do-not-show-again checkbox. The text goes into
 * the fragment arguments, which subclasses may extend, and onCreate copies it to mAlertText.
 * onCreateDialog inflates the layout, puts the text in it and keeps the checkbox, so the host can
 * ask isDoNotShowAgainEnabled after a click on the default positive or negative button.
 */
package ag.shape.groupvox.visual.dialogs;

import ag.shape.groupvox.R;
import ag.shape.groupvox.visual.base.BaseDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public abstract class TextAndDoNotShowAgainCheckboxDialog extends BaseDialog {
	private static final String ALERT_TEXT_FRAGMENT_ARG_KEY = "alert-text";

	protected CheckBox mDoNotShowCheckbox;
	protected String mAlertText;

	public TextAndDoNotShowAgainCheckboxDialog() {
		super();
	}

	public TextAndDoNotShowAgainCheckboxDialog(String alertText) {
		super();
		final Bundle args = new Bundle();
		args.putString(ALERT_TEXT_FRAGMENT_ARG_KEY, alertText);
		// Subclass constructors rely on this bundle existing and add their own keys to it.
		setArguments(args);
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
	public void showNow(FragmentManager manager) {
		show(manager, "pushNotAvailable-alert");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.alert_with_donotshowagain_checkbox, null);

		mDoNotShowCheckbox = (CheckBox) view.findViewById(R.id.do_not_show_again_checkbox);
		TextView messageView = (TextView) view.findViewById(R.id.do_not_show_again_alert_text);

		messageView.setText(mAlertText);

		builder.setView(view);

		setupDefaultPositiveClickListener(builder);
		setupDefaultNegativeClickListener(builder);

		return builder.create();
	}

	public boolean isDoNotShowAgainEnabled() {
		// Valid only after onCreateDialog has run; before that the checkbox field is null.
		return mDoNotShowCheckbox.isChecked();
	}
}
