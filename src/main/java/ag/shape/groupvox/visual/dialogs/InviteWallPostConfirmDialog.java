/*
 * Caller-configured confirmation dialog. Title, message, button labels, a cancelable flag and a
 * source string are all stored in the argument Bundle and restored in onCreate. onCreateDialog
 * leaves out an empty title. When a button label is empty it uses the BaseDialog default button
 * instead of the custom one. The source string is not shown in the dialog; getFlurrySource hands
 * it back to whoever handles the result. showNow adds the dialog under a fixed tag.
 */
package ag.shape.groupvox.visual.dialogs;

import ag.shape.groupvox.visual.base.BaseDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import org.apache.commons.lang.StringUtils;

public class InviteWallPostConfirmDialog extends BaseDialog {
	private static final String MESSAGE_TEXT_FRAGMENT_ARG_KEY = "message-text";
	private static final String MESSAGE_TITLE_FRAGMENT_ARG_KEY = "message-title";
	private static final String OK_BTN_TEXT_FRAGMENT_ARG_KEY = "ok-btn-text";
	private static final String CANCEL_BTN_TEXT_FRAGMENT_ARG_KEY = "cancel-btn-text";
	private static final String IS_CANCELABLE_FRAGMENT_ARG_KEY = "is-cancelable";
	private static final String FLURRY_SOURCE_FRAGMENT_ARG_KEY = "flurry-source";

	private String mMessageTitle;
	private String mMessageText;
	private String mOkBtnText;
	private String mCancelBtnText;
	private String mFlurrySource;

	public InviteWallPostConfirmDialog() {
		super();
	}

	public InviteWallPostConfirmDialog(String messageTitle, String messageText,
                                       String okBtnText, String cancelBtnText,
                                       String flurrySource, boolean isCancelable) {
		super();
		// Storing every value as an argument lets onCreate rebuild the fields from the arguments
		// alone.
		final Bundle args = new Bundle();
        args.putBoolean(IS_CANCELABLE_FRAGMENT_ARG_KEY, isCancelable);
		args.putString(MESSAGE_TITLE_FRAGMENT_ARG_KEY, messageTitle);
		args.putString(MESSAGE_TEXT_FRAGMENT_ARG_KEY, messageText);
		args.putString(OK_BTN_TEXT_FRAGMENT_ARG_KEY, okBtnText);
		args.putString(CANCEL_BTN_TEXT_FRAGMENT_ARG_KEY, cancelBtnText);
		args.putString(FLURRY_SOURCE_FRAGMENT_ARG_KEY, flurrySource);
		setArguments(args);
	}

	@Override
	public void showNow(FragmentManager manager) {
		// The fixed tag is the name under which the fragment manager holds this dialog.
		show(manager, "invite-wall-post-confirmation");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
            // The cancelable flag is applied here from the arguments, not in the constructor.
            setCancelable(args.getBoolean(IS_CANCELABLE_FRAGMENT_ARG_KEY));
			mMessageTitle = args.getString(MESSAGE_TITLE_FRAGMENT_ARG_KEY);
			mMessageText = args.getString(MESSAGE_TEXT_FRAGMENT_ARG_KEY);
			mOkBtnText = args.getString(OK_BTN_TEXT_FRAGMENT_ARG_KEY);
			mCancelBtnText = args.getString(CANCEL_BTN_TEXT_FRAGMENT_ARG_KEY);
			mFlurrySource = args.getString(FLURRY_SOURCE_FRAGMENT_ARG_KEY);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(mMessageText);
		// isNotEmpty is false for both null and "", so either one leaves the alert without a
		// title.
		if (StringUtils.isNotEmpty(mMessageTitle)) {
			builder.setTitle(mMessageTitle);
		}
		// A null or empty label falls back to the default positive button; "Send" would replace
		// its text.
		if (StringUtils.isNotEmpty(mOkBtnText)) {
			setupDefaultPositiveClickListener(builder, mOkBtnText);
		} else {
			setupDefaultPositiveClickListener(builder);
		}
		// The same fallback applies to the negative button.
		if (StringUtils.isNotEmpty(mCancelBtnText)) {
			setupDefaultNegativeClickListener(builder, mCancelBtnText);
		} else {
			setupDefaultNegativeClickListener(builder);
		}
		return builder.create();
	}

	public String getFlurrySource() {
		return mFlurrySource;
	}

	@Override
	public String toString() {
		// Shows only the message text, not the title, labels or source.
		return getClass().getSimpleName() + "{"
				+ "mMessageText=" + mMessageText
				+ "}";
	}

}
