package ag.shape.groupvox.service_base;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection that remembers whether its service is connected and hands the binder to the
 * subclass, which passes it on to its owner.
 */
public abstract class PTTServiceConnectionProxyBase implements ServiceConnection
{

    private volatile boolean mConnected = false;

    /**
     * True from onServiceConnected until onServiceDisconnected.
     */
    public boolean isConnected()
    {
        return mConnected;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        mConnected = true;
        onConnected(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        mConnected = false;
        onDisconnected();
    }

    protected abstract void onConnected(IBinder service);

    protected abstract void onDisconnected();

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "{connected=" + mConnected + "}";
    }
}
