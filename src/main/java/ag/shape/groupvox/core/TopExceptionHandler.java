/*
 * Process-wide handler for uncaught exceptions, installed by PTTApp at startup. It first runs an
 * emergency step, then logs the crash with the active activity, uptime and app version. It then
 * dumps the stack trace and the trace of each cause in the chain, and finally hands the exception
 * on to whatever handler was the default before it.
 */
package ag.shape.groupvox.core;

import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.Utils;

import android.app.Activity;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static volatile boolean isEmergencyProcedureRunning = false;

	/**
	 * Captured in the constructor, so it is the handler that was the default before this one is
	 * installed.
	 */
	private final Thread.UncaughtExceptionHandler defaultUEH;

	public TopExceptionHandler() {
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {

		// A failure inside the emergency step is logged and swallowed, so the crash report below
		// is still written.
		if (!isEmergencyProcedureRunning) {
			try {
				emergencyProcedure();
			} catch (Throwable th) {
				Logger.e("!!! Fatal exception in emergencyProcedure() method! Some data may be lost", th);
			}
		}

		Activity act = PTTApp.getInstance().getActiveActivity();
		String actStr = null;

		if (act != null) {
			actStr = act.getClass().getName();
		}

		Logger.e("uncaughtException, current activity: " + actStr, e);
		Logger.i("upTime: " + PTTApp.getInstance().getUpTimeStr() + ",  appVer: " + Utils.getApplicationVersion());
		Logger.e("exception thread: " + t);

		// Getting the Stack Trace
		StackTraceElement[] stackTrace;

		stackTrace = e.getStackTrace();

		StringBuilder builder = new StringBuilder(2000);

		builder.append("\n\n").append(e.toString()).append("\n\n");
		builder.append("--------- Stack trace ---------\n");

		for (int i = 0; i < stackTrace.length; i++) {
			builder.append("    ")
					.append(stackTrace[i].toString())
					.append("\n");
		}

		builder.append("-------------------------------\n\n");

		Logger.e(builder.toString());

		// Log the whole chain of causes
		Throwable cause = e.getCause();

		// Walks the getCause chain, logging each cause as its own block with its own stack trace.
		while (cause != null) {
			builder = new StringBuilder(2000);
			builder.append("--------- Cause ---------\n\n");
			builder.append(cause.toString()).append("\n");

			stackTrace = cause.getStackTrace();
			for (int i = 0; i < stackTrace.length; i++) {
				builder.append("    ")
						.append(stackTrace[i].toString())
						.append("\n");
			}
			builder.append("-------------------------------\n\n");

			Logger.e(builder.toString());

			cause = cause.getCause();
		}

		// Passing the exception on lets the previous default handler deal with it. When there was
		// none, handling ends after logging.
		if (defaultUEH != null) {
			defaultUEH.uncaughtException(t, e);
		}
	}

	private void emergencyProcedure() {
	}
}
