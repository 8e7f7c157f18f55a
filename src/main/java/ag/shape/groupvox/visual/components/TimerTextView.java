package ag.shape.groupvox.visual.components;

import ag.shape.groupvox.utils.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the time elapsed since startTimer() as "m:ss", updated every second. clearTimer() stops
 * the updates and shows "0:00". Both must be called on the UI thread.
 */
public class TimerTextView extends TextView {
	private static final long TICK_MS = 1000L;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private long mStartTime;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			long elapsedSeconds = (SystemClock.uptimeMillis() - mStartTime) / TICK_MS;
			showElapsed(elapsedSeconds);
			// Aligned to whole seconds from the start, so the display does not drift.
			mHandler.postAtTime(this, mStartTime + (elapsedSeconds + 1) * TICK_MS);
		}
	};

	public TimerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts counting from zero; a timer already running is restarted.
	 */
	public void startTimer() {
		mHandler.removeCallbacks(mTick);
		mStartTime = SystemClock.uptimeMillis();
		mTick.run();
	}

	public void clearTimer() {
		mHandler.removeCallbacks(mTick);
		showElapsed(0);
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacks(mTick);
		super.onDetachedFromWindow();
	}

	private void showElapsed(long seconds) {
		setText(Utils.getDurationFormattedToMinutes(seconds * TICK_MS));
	}
}
