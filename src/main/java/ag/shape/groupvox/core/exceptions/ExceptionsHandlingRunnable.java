/*
 * Wraps a task so that any throwable it raises is logged and, because `mShowToast` is always set
 * to true, announced with a toast instead of propagating to the thread running it. Start and
 * completion are logged at verbose level together with the measured run time.
 */
package ag.shape.groupvox.core.exceptions;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.visual.components.SafeToast;

public class ExceptionsHandlingRunnable implements Runnable
{
	private static final int EXECUTION_TIME_LIMIT = 15000;

	private final boolean mShowToast;
	private final Runnable mTask;
	private final boolean mCrashLongTasks;
	private final StackTraceElement[] mStackTrace;
	
	public ExceptionsHandlingRunnable(Runnable task)
	{
		this(task, true);
	}

	public ExceptionsHandlingRunnable(Runnable task, boolean crashTooLongTask)
	{
		mTask = task;
		mShowToast = true;
		mCrashLongTasks = crashTooLongTask;
		// The creating thread's stack is captured at construction, so it reflects where the task
		// was wrapped, not where it runs.
		mStackTrace = Thread.currentThread().getStackTrace();
	}

	@Override
	public void run()
	{
		try
		{
			final long startTime = System.currentTimeMillis();
			Logger.v("starting execution of task: " + mTask);
			mTask.run();
			// The elapsed time is only logged; no limit is applied here.
			final long executionTime = System.currentTimeMillis() - startTime;
			Logger.v("execution of task complete for " + executionTime + "ms, task: " + mTask);
		}
		catch (Throwable ex)
		{
			Logger.e("===== Exception while executing scheduled task: " + mTask, ex);
			if (mShowToast)
				SafeToast.showToastAnyThread(PTTApp.getInstance().getString(R.string.executor_unhandled_exception));
		}
	}
}
