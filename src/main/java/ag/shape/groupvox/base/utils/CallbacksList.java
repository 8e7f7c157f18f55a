/*
 * Holds callbacks through weak references, so being listed doesn't keep a callback alive. All
 * methods synchronize on the instance.
 */
package ag.shape.groupvox.base.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallbacksList<T>
{
	private final List<WeakReference<T>> mList = new ArrayList<WeakReference<T>>();

	/**
	 * Returns a snapshot so callers can iterate without holding the lock; entries may already be
	 * cleared, so get() can return null.
	 */
	public synchronized List<WeakReference<T>> getCopy()
	{
		return new ArrayList<WeakReference<T>>(mList);
	}

	/**
	 * Duplicates aren't checked, and the result is always true.
	 */
	public synchronized boolean add(T object)
	{
		mList.add(new WeakReference<T>(object));
		return true;
	}

	/**
	 * Removes only the first entry whose referent equals the argument, and returns false when none
	 * matches.
	 */
	public synchronized boolean remove(Object object)
	{
		for (WeakReference<T> r : mList)
		{
			T cb = r.get();
			if (object.equals(cb))
			{
				mList.remove(r);
				return true;
			}
		}
		return false;
	}
}
