package ag.shape.groupvox.visual.base;

import ag.shape.groupvox.utils.Logger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Base for confirmation dialogs. The host activity must implement BaseDialogListener, or attaching
 * fails with a ClassCastException.
 */
public abstract class BaseDialog extends DialogFragment {
	public interface BaseDialogListener {
		/** The dialog was accepted by user */
		public void onDialogPositiveClick(BaseDialog dialog);

		/** The dialog was dismissed by user */
		public void onDialogNegativeClick(BaseDialog dialog);
	}

	/**
	 * Set in onAttach. Both default buttons report to the host through it.
	 */
	protected BaseDialogListener mListener;

	/**
	 * Each subclass shows itself under its own fragment tag.
	 */
	public abstract void showNow(FragmentManager manager);

	@Override
	public void show(FragmentManager manager, String tag) {
		Logger.d("+ showing dialog: " + getClass().getSimpleName());
		super.show(manager, tag);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the BaseDialogListener so we can send events to the
			// host
			mListener = (BaseDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement BaseDialog.BaseDialogListener interface to be able to show BaseDialog");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.v("+ Dialog started: " + this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.v("+ Dialog stopped: " + this);
	}

	protected void setupDefaultPositiveClickListener(final AlertDialog.Builder dBuilder) {
		setupDefaultPositiveClickListener(dBuilder, getString(android.R.string.ok));
	}

	/**
	 * Passes this dialog to the host, so the host can tell which dialog was accepted and read its
	 * state.
	 */
	protected void setupDefaultPositiveClickListener(final AlertDialog.Builder dBuilder, String positiveBtnText) {
		dBuilder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Logger.v("+ Dialog accepted: " + BaseDialog.this);
				mListener.onDialogPositiveClick(BaseDialog.this);
			}
		});
	}

	protected void setupDefaultNegativeClickListener(final AlertDialog.Builder dBuilder) {
		setupDefaultNegativeClickListener(dBuilder, getString(android.R.string.cancel));
	}

	/**
	 * Pressing the button reports the dialog to the host as negative.
	 */
	protected void setupDefaultNegativeClickListener(final AlertDialog.Builder dBuilder, String negativeBtnText) {
		dBuilder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Logger.v("+ Dialog dismissed: " + BaseDialog.this);
				mListener.onDialogNegativeClick(BaseDialog.this);
			}
		});
	}
}
