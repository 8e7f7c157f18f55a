/*
 * Counts open client sessions on an Android service and, once a close leaves the count at zero,
 * starts a one-shot timer. After mShutdownTimeout milliseconds that timer calls onShutdownTimer
 * and then stopSelf. Opening a session cancels any pending countdown, so a client that reopens
 * within the delay keeps the service running. The counter and the timer reference are shared
 * state; both open methods, the timer helpers and the timer task synchronize on the service
 * instance.
 */
package ag.shape.groupvox.base.service_base;

import ag.shape.groupvox.base.utils.Logger;

import android.app.Service;

import java.util.Timer;
import java.util.TimerTask;

public abstract class PTTBaseService extends Service implements IPTTBaseService {

	/**
	 * Count of active sessions with service
	 */
	private int mSessionsCount = 0;

	/**
	 * Delay of the shutdown countdown, in milliseconds
	 * <p>
	 * Shutdown countdown is initialized when <b>mSessionsCount </b> reaches 0 after closing service session
	 * and no countdown is running yet.
	 */
	protected int mShutdownTimeout = 5 * 60 * 1000;

	/**
	 * Timer instance used for shutdown countdown
	 */
	private Timer mShutdownTimer = null;

	public PTTBaseService() {
		Logger.alc(this);
	}

	@Override
	public void onCreate() {
		Logger.alc(this, ".onCreate()");
	}

	@Override
	public void onDestroy() {
		Logger.alc(this, ".onDestroy()");
		stopTimer();
	}

	@Override
	public synchronized void openServiceSessionSync(PTTBaseServiceParameters params) {
		Logger.plc(this, ".openServiceSessionSync(), params=" + params);
		mSessionsCount++;
		stopTimer();
	}

	@Override
	public synchronized void openServiceSessionAsync(PTTBaseServiceParameters params) {
		Logger.plc(this, ".openServiceSessionAsync(), params=" + params);
		mSessionsCount++;
		stopTimer();
	}
	
	@Override
	public void closeServiceSession(IPTTBaseServiceEvents callback) {
		// The count is clamped at zero, so a close with no open session leaves it at 0 and can
		// still start the countdown.
		if (mSessionsCount > 0) {
			mSessionsCount--;
		}
		Logger.plc(this, ".closeServiceSession(), removed callback: " + callback + ", sessions left = " + mSessionsCount);
		// A countdown starts only when none is pending; a repeated close at zero only logs and
		// keeps the original deadline.
		if (mSessionsCount <= 0 && !isTimerValid()) {
			Logger.d(getClass().getSimpleName() + " > shutdownTimer created, timeout(sec): " + mShutdownTimeout / 1000);
			createNewTimer();
		} else if (isTimerValid()) {
			Logger.v(getClass().getSimpleName() + " > timer already set up");
		}
	}

	@Override
	public boolean isServiceSessionOpened() {
		return mSessionsCount > 0;
	}

	protected void onShutdownTimer() {
		// Overridden by sub-classes
		Logger.plc(this, ".onShutdownTimer()");
	}

	private synchronized void createNewTimer() {
		mShutdownTimer = new Timer(getClass().getSimpleName() + "_shutdownTimer");
		mShutdownTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task takes the same lock and rechecks the timer, so an open that has already
				// called stopTimer cancels the shutdown.
				synchronized (PTTBaseService.this) {
					if (isTimerValid()) {
						stopTimer();
						onShutdownTimer();
						stopServiceBySelf();
					}
				}
			}
		}, mShutdownTimeout);
	}
	
	/**
	 * Nulling the field marks that no countdown is pending, which is what isTimerValid tests.
	 */
	private synchronized void stopTimer() {
		if (mShutdownTimer != null) {
			mShutdownTimer.cancel();
			mShutdownTimer.purge();
			mShutdownTimer = null;
		}
	}

	private synchronized boolean isTimerValid() {
		return (mShutdownTimer != null);
	}

	private void stopServiceBySelf() {
		this.stopSelf();
		Logger.d("- service has stopped (by self): " + getClass().getSimpleName());
	}

}
