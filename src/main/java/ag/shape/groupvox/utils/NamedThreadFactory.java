package ag.shape.groupvox.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "name-1", "name-2", ... so each pool's threads can be told apart in logs
 * and traces.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String mName;
    private final AtomicInteger mThreadNumber = new AtomicInteger(1);

    public NamedThreadFactory(String name) {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, mName + "-" + mThreadNumber.getAndIncrement());
    }
}
