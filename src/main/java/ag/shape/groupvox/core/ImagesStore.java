/*
 * Keeps images for the UI: avatars decoded from per-object PNG files and held in an LRU cache,
 * plus placeholder bitmaps and status and playback drawables decoded from app resources on first
 * use and then kept. Synchronized methods let callers on different threads share one decoded copy.
 * clearAvatar removes a cache entry so the next getAvatar reads the file again; the pending-status
 * drawable is the one image built fresh on every call.
 */
package ag.shape.groupvox.core;

import ag.shape.groupvox.R;
import ag.shape.groupvox.gate_service.transport.TransportConstants;
import ag.shape.groupvox.utils.BitmapLRUCache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;

public class ImagesStore {

    private final BitmapLRUCache mBitmapsCache = new BitmapLRUCache();

    private Bitmap mNoAvatarGroupImage;
    private Bitmap mNoAvatarContactImage;
    private Drawable mMessageSuccessStatus;
    private Drawable mMessageErrorStatus;
    private Drawable mMessageUnreadStatus;
    private Drawable mPlayImage;
    private Drawable mPauseImage;

    /**
     * Checks the cache first, then decodes the file; a missing or unreadable file returns null and
     * nothing is cached, so the next call tries the file again.
     */
    public synchronized Bitmap getAvatar(String objectId) {
        Bitmap image = mBitmapsCache.get(objectId);

        if (image == null) {
            image = BitmapFactory.decodeFile(getAvatarPath(objectId));

            if (image != null) {
                mBitmapsCache.put(objectId, image);
            }
        }

        return image;
    }

    /**
     * Needed after an avatar file changes, because otherwise the cached bitmap keeps being
     * returned.
     */
    public synchronized void clearAvatar(String objectId) {
        mBitmapsCache.remove(objectId);
    }

    public synchronized Bitmap getNoAvatarGroupBitmap() {
        if (mNoAvatarGroupImage == null) {
            mNoAvatarGroupImage = BitmapFactory.decodeResource(PTTApp.getInstance().getResources(), R.drawable.avatar_empty_for_group);
        }

        return mNoAvatarGroupImage;
    }

    public synchronized Bitmap getNoAvatarContactBitmap() {
        if (mNoAvatarContactImage == null) {
            mNoAvatarContactImage = BitmapFactory.decodeResource(PTTApp.getInstance().getResources(), R.drawable.avatar_empty_for_contact);
        }

        return mNoAvatarContactImage;
    }

    public synchronized Drawable getMessageSuccessStatus() {
        if (mMessageSuccessStatus == null) {
            mMessageSuccessStatus = PTTApp.getInstance().getResources().getDrawable(R.drawable.message_status_success);
        }

        return mMessageSuccessStatus;
    }

    public Drawable getMessagePendingStatus() {
        return PTTApp.getInstance().getResources().getDrawable(R.drawable.message_status_sending);            //not cached: a new drawable each time
    }

    public synchronized Drawable getMessageErrorStatus() {
        if (mMessageErrorStatus == null) {
            mMessageErrorStatus = PTTApp.getInstance().getResources().getDrawable(R.drawable.message_status_error);
        }

        return mMessageErrorStatus;
    }

    public synchronized Drawable getMessageUnreadStatus() {
        if (mMessageUnreadStatus == null) {
            mMessageUnreadStatus = PTTApp.getInstance().getResources().getDrawable(R.drawable.message_status_unread);
        }

        return mMessageUnreadStatus;
    }

    public synchronized Drawable getPlayImage() {
        if (mPlayImage == null) {
            mPlayImage = PTTApp.getInstance().getResources().getDrawable(R.drawable.voice_msg_play_btn);
        }

        return mPlayImage;
    }

    public synchronized Drawable getPauseImage() {
        if (mPauseImage == null) {
            mPauseImage = PTTApp.getInstance().getResources().getDrawable(R.drawable.voice_msg_pause_btn);
        }

        return mPauseImage;
    }

    public static String getAvatarPath(String objectId) {
        return getAvatarFile(objectId).getPath();
    }

    public static File getAvatarFile(String objectId) {
        // Each avatar file is named by its object id plus ".png" under AVATAR_FILES_PATH; for
        // example, id "42" maps to 42.png in that directory.
        return new File(TransportConstants.AVATAR_FILES_PATH, objectId + ".png");
    }
}
