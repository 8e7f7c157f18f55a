package ag.shape.groupvox.utils;

import ag.shape.groupvox.core.PTTApp;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * LRU bitmap cache whose limit is counted in bytes, not entries. The limit is computed once, when
 * the class loads, and shared by every instance.
 */
public class BitmapLRUCache extends LruCache<String, Bitmap> {

    private static int mCacheMaxSize;

    static {
        try {
            ActivityManager am = ((ActivityManager) PTTApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE));
            int memoryClass = am.getMemoryClass();

            // The cache size will be measured in bytes
            mCacheMaxSize = 1024 * 1024 * memoryClass / 16;
        } catch (Exception e) {
            // 500 Kb by default
            mCacheMaxSize = 500000;
        }
    }

    public BitmapLRUCache() {
        super(mCacheMaxSize);
    }

    @Override
    public int sizeOf(String key, Bitmap bitmap) {
        // The cache size will be measured in bytes rather than number of items.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public int getCacheMaxSize() {
        return mCacheMaxSize;
    }
}
