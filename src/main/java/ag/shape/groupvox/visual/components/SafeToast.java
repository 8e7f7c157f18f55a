package ag.shape.groupvox.visual.components;

import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.utils.Logger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast from any thread: the toast is always posted to the main thread.
 */
public class SafeToast {
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private SafeToast() {
	}

	/**
	 * Uses the application context.
	 */
	public static void showToastAnyThread(String text) {
		showToastAnyThread(PTTApp.getInstance(), text);
	}

	public static void showToastAnyThread(final Context context, final String text) {
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Logger.e("Can't show toast: " + text, e);
				}
			}
		});
	}
}
