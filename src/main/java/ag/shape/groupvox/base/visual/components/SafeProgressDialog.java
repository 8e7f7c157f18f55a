/*
 * Wraps ProgressDialog so that any exception thrown by show, dismiss or cancel is logged rather
 * than passed to the caller. The last message set is remembered only so that show can log it.
 */
package ag.shape.groupvox.base.visual.components;

import ag.shape.groupvox.base.utils.Logger;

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
		} catch (Exception ex) {
			Logger.e("Safe progress dialog dismiss exception", ex);
		}
	}
    @Override
    public void cancel() {
        try {
            super.cancel();
        } catch (Exception ex) {
            // The log text says dismiss even though this is the cancel path.
            Logger.e("Safe progress dialog dismiss exception", ex);
        }
    }
	/**
	 * Goes through the overridden cancel, so it gets the same exception handling.
	 */
	public void safeCancel(){
		cancel();
	}
	@Override
	public void show() {
		try {
			Logger.d("Try to show progressdialog: " + mMessage);
			super.show();
		} catch (Exception ex) {
			Logger.e("Safe progress dialog show exception", ex);
		}
	}
	@Override
	public void setMessage(CharSequence message) {
		super.setMessage(message);
		// Kept only for the debug line written in show.
		mMessage = message.toString();
	}
}
