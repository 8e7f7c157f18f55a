/*
 * Holds callbacks through weak references, so registering a listener does not keep it alive; every
 * method locks the instance, and getCopy() gives a snapshot that callers can iterate without the
 * lock.
 */
package ag.shape.groupvox.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallbacksList<T> {
    private final List<WeakReference<T>> mList;

    public CallbacksList() {
        mList = new ArrayList<WeakReference<T>>();
    }

    public synchronized List<WeakReference<T>> getCopy() {
        return new ArrayList<WeakReference<T>>(mList);
    }

    public synchronized boolean add(T object) {
        mList.add(new WeakReference<T>(object));
        return true;
    }

    /**
     * Removes only the first entry equal to the argument; returning right after the removal keeps
     * the loop from continuing over the changed list.
     */
    public synchronized boolean remove(Object object) {
        for (WeakReference<T> ref : mList) {
            T cb = ref.get();
            if (object.equals(cb)) {
                mList.remove(ref);
                return true;
            }
        }

        return false;
    }
}
