package ag.shape.groupvox.service_base;

import ag.shape.groupvox.utils.Logger;

import android.app.Service;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation of the base Android service with timer that will stop the service after the timeout if there are no open sessions.
 */
public abstract class PTTBaseService extends Service implements IPTTBaseService
{

    private int mSessionsCount = 0;
    private Timer mShutdownTimer = null;
    /**
     * 600000 ms is 10 minutes. It is read when the timer is scheduled, so a subclass can change it
     * before the last session closes.
     */
    protected int mShutdownTimeout = 600000; // msecs

    public PTTBaseService()
    {
        super();
        Logger.alc(this);
    }

    @Override
    public void onCreate()
    {
        Logger.alc(this, ".onCreate()");
    }

    /**
     * You should make sure to stop the timer and no leaks will occur when stopping the service by timer.
     */
    @Override
    public void onDestroy()
    {
        Logger.alc(this, ".onDestroy()");
        stopTimer();
    }

    @Override
    public void openServiceSessionAsync(PTTBaseServiceParameters sessionParameters)
    {
        Logger.plc(this, ".openServiceSessionAsync(), params=" + sessionParameters);
        // Opening a session cancels any pending shutdown, so a session opened during the countdown
        // keeps the service running.
        mSessionsCount++;
        stopTimer();
    }

    @Override
    public void openServiceSessionSync(PTTBaseServiceParameters sessionParameters)
    {
        Logger.plc(this, ".openServiceSessionSync(), params=" + sessionParameters);
        mSessionsCount++;
        stopTimer();
    }

    @Override
    public void closeServiceSession(IPTTBaseServiceEvents serviceEvents)
    {
        // The count never goes below zero, so extra close calls do not offset later opens.
        if (mSessionsCount > 0)
        {
            mSessionsCount --;
        }

        Logger.plc(this, ".closeServiceSession(), removed callback: " + serviceEvents + ", sessions left = " + mSessionsCount);

        // A timer is created only when no sessions remain and none is pending. A close that leaves
        // sessions open just logs.
        if (mSessionsCount <= 0 && !isTimerValid())
        {
            Logger.d(getClass().getSimpleName() + " > shutdownTimer created, timeout(sec): " + mShutdownTimeout / 1000);
            createNewTimer();
        }
        else if (isTimerValid())
        {
            Logger.v(getClass().getSimpleName() + " > timer already set up");
        }
    }

    @Override
    public boolean isServiceSessionOpened()
    {
        return getSessionsCount() > 0;
    }

    /**
     * Override this method if you need to do some actions before stopping the service.
     */
    protected void onShutdownTimer()
    {
        Logger.plc(this, ".onShutdownTimer()");
    }

    /**
     * Gets the count of the opened sessions.
     */
    protected int getSessionsCount()
    {
        return mSessionsCount;
    }

    /**
     * Creates the new shutdown timer.
     */
    private synchronized void createNewTimer()
    {
        // The task runs on the Timer's own thread, not the main thread, so onShutdownTimer and
        // stopSelf are called from there.
        mShutdownTimer = new Timer(getClass().getSimpleName() + "_shutdownTimer");

        mShutdownTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Checked again when the task fires: if a session was opened meanwhile, stopTimer
                // has cleared the timer and the service is not stopped.
                boolean expired;
                synchronized (PTTBaseService.this)
                {
                    expired = isTimerValid();
                    if (expired)
                    {
                        // Clearing first means a later close schedules a fresh timer instead of
                        // treating this one as still pending.
                        stopTimer();
                    }
                }
                if (expired)
                {
                    onShutdownTimer();
                    stopServiceBySelf();
                }
            }
        }, mShutdownTimeout);
    }

    /**
     * Stops the shutdown timer.
     */
    private synchronized void stopTimer()
    {
        if (mShutdownTimer != null)
        {
            mShutdownTimer.cancel();
            // purge drops the cancelled task from the queue; nulling the field is what
            // isTimerValid reads as "no shutdown pending".
            mShutdownTimer.purge();
            mShutdownTimer = null;
        }
    }

    /**
     * Checks that shutdown timer is valid.
     */
    private synchronized boolean isTimerValid()
    {
        return mShutdownTimer != null;
    }

    /**
     * Stops the service after timeout.
     */
    private void stopServiceBySelf()
    {
        stopSelf();

        Logger.d("- service has stopped (by self): " + getClass().getSimpleName());
    }
}
