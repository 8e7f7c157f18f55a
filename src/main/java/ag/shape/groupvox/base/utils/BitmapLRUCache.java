/*
 * LRU cache of bitmaps keyed by string whose capacity is measured in bytes, because sizeOf reports
 * each bitmap's pixel-row bytes times its height.
 */
package ag.shape.groupvox.base.utils;

import ag.shape.groupvox.base.core.PTTApp;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapLRUCache extends LruCache<String, Bitmap>
{
	/**
	 * Static, so the capacity is computed once per class load and shared by every instance.
	 */
	private static int mCacheMaxSize;

	static
	{
		try
		{
			int memClass = ((ActivityManager) PTTApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// One sixteenth of the memory class in bytes. For example, a memClass of 32 gives
			// 1024*1024*32/16 = 2,097,152 bytes. Any exception, such as a failed system-service
			// lookup, leaves the fixed fallback of 500000.
			mCacheMaxSize = 1024 * 1024 * memClass / 16;
		}
		catch (Exception e)
		{
			mCacheMaxSize = 500000;
		}
	}

	public BitmapLRUCache()
	{
		super(mCacheMaxSize);
	}

	@Override
	public int sizeOf(String key, Bitmap bitmap)
	{
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	public int getCacheMaxSize()
	{
		return mCacheMaxSize;
	}
}
