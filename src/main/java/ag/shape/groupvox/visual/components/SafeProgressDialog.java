/*
 * A progress dialog whose show, dismiss and cancel catch and log any exception instead of letting
 * it reach the caller. The last message set is kept only so show can log it.
 */
package ag.shape.groupvox.visual.components;

import ag.shape.groupvox.utils.Logger;

import android.app.ProgressDialog;
import android.content.Context;

public class SafeProgressDialog extends ProgressDialog {
	private String mMessage;

	public SafeProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public SafeProgressDialog(Context context) {
		super(context);
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			Logger.e("Safe progress dialog dismiss exception", e);
		}
	}

	@Override
	public void cancel() {
		try {
			super.cancel();
		} catch (Exception e) {
			Logger.e("Safe progress dialog dismiss exception", e);
		}
	}
	
	public void safeCancel() {
		cancel();
	}

	@Override
	public void show() {
		try {
			Logger.d("Try to show progressdialog: " + mMessage);
			super.show();
		} catch (Exception e) {
			Logger.e("Safe progress dialog show exception", e);
		}
	}

	@Override
	public void setMessage(CharSequence message) {
		super.setMessage(message);
		// Stored after the parent call for the log line in show; a null message throws
		// NullPointerException here.
		mMessage = message.toString();
	}
}
