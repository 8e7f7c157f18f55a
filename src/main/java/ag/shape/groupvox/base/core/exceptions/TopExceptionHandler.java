/*
 * Logs an uncaught exception, its thread, the active activity and app uptime and version, then its
 * full stack trace and the trace of each nested cause, and finally passes the exception on to the
 * handler that was the default when this object was built. Before logging, `emergencyProcedure()`
 * runs only while the static flag is false. Anything it throws is logged and swallowed, so the
 * logging and the hand-off still happen.
 */
package ag.shape.groupvox.base.core.exceptions;

import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.Utils;

import android.app.Activity;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final Thread.UncaughtExceptionHandler defaultUEH;

	private static volatile boolean isEmergencyProcedureRunning = false;

	public TopExceptionHandler()
	{
		// Captures the handler that is the default at construction time, so it becomes the next
		// link in the chain once this object is installed.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		if (!isEmergencyProcedureRunning)
		{
			try
			{
				emergencyProcedure();
			}
			catch (Throwable ex)
			{
				Logger.e("!!! Fatal exception in emergencyProcedure() method! Some data may be lost", ex);
			}
		}

		// The active activity may be null, for example when the crash happens with no screen
		// shown; the log line then reads "null".
		Activity act = PTTApp.getInstance().getActiveActivity();
		String actStr = null;
		if (act != null)
			actStr = act.getClass().getName();
		Logger.e("uncaughtException, current activity: " + actStr, e);
		Logger.i("upTime: " + PTTApp.getInstance().getUpTimeStr() + ",  appVer: " + Utils.getApplicationVersion());

		Logger.e("exception thread: " + t);
		StackTraceElement[] trace = e.getStackTrace();
		StringBuilder builder = new StringBuilder(2000);
		builder.append("\n\n").append(e.toString()).append("\n\n");
		builder.append("--------- Stack trace ---------\n");
		for (StackTraceElement element : trace)
			builder.append("    ").append(element.toString()).append("\n");
		builder.append("-------------------------------\n\n");
		Logger.e(builder.toString());

		// Each cause is logged as a separate entry after the top-level trace, innermost last.
		Throwable ex = e.getCause();
		while (ex != null)
		{
			builder = new StringBuilder(2000);
			builder.append("--------- Cause ---------\n\n");
			builder.append(ex.toString()).append("\n");
			trace = ex.getStackTrace();
			for (StackTraceElement element : trace)
				builder.append("    ").append(element.toString()).append("\n");
			builder.append("-------------------------------\n\n");
			Logger.e(builder.toString());

			ex = ex.getCause();
		}

		// The previous handler gets the exception only after all logging is done; with no previous
		// handler the method simply returns.
		if (defaultUEH != null)
			defaultUEH.uncaughtException(t, e);
	}

	private void emergencyProcedure()
	{

	}
}
