/*
 * Listener registry shared by the media engines. Callbacks are kept in a CallbacksList that yields
 * them as weak references. Each fire method walks the list returned by getCopy and calls the
 * matching IMediaServiceEvents method on every reference still holding a listener, skipping any
 * that have been collected. Dispatch runs on whatever thread fires the event, such as
 * FileStoreExecutor's worker for recording results, so listeners must handle being called off the
 * main thread.
 */
package ag.shape.groupvox.media_service.engines;

import ag.shape.groupvox.media_service.IMediaServiceEvents;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.utils.CallbacksList;

import java.lang.ref.WeakReference;
import java.util.List;

public class MediaEngineBase {
    /**
     * Listeners are reached through weak references, so one whose only strong reference is dropped
     * is skipped instead of being kept alive.
     */
    private final CallbacksList<IMediaServiceEvents> mCallbacks = new CallbacksList<IMediaServiceEvents>();

    /**
     * MediaService calls this with the session callback for each engine; how duplicates are
     * handled depends on CallbacksList.
     */
    public void addCallback(IMediaServiceEvents callback) {
        mCallbacks.add(callback);
    }


    /**
     * Called from closeServiceSession with the callback being closed.
     */
    public void removeCallback(IMediaServiceEvents callback) {
        mCallbacks.remove(callback);
    }

    protected void firePlayingFinished(Message msg) {
        // Iterates the list returned by getCopy rather than the registry itself, and every fire
        // method below follows the same pattern.
        final List<WeakReference<IMediaServiceEvents>> mCallbacksList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> callbackWeak : mCallbacksList) {
            IMediaServiceEvents callback = callbackWeak.get();
            // A cleared reference returns null and is skipped without being removed.
            if (callback != null) {
                callback.onPlayingFinished(msg);
            }
        }
    }

    protected void firePlayingProgress(Message msg) {
        final List<WeakReference<IMediaServiceEvents>> mCallbacksList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> callbackWeak : mCallbacksList) {
            IMediaServiceEvents callback = callbackWeak.get();
            if (callback != null) {
                callback.onPlayingProgress(msg);
            }
        }
    }

    protected void firePlayingError(Message msg) {
        final List<WeakReference<IMediaServiceEvents>> mCallbacksList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> callbackWeak : mCallbacksList) {
            IMediaServiceEvents callback = callbackWeak.get();
            if (callback != null) {
                callback.onPlayingError(msg);
            }
        }
    }

    protected void fireRecordDownloaded(long durationMillis) {
        final List<WeakReference<IMediaServiceEvents>> mCallbacksList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> callbackWeak : mCallbacksList) {
            IMediaServiceEvents callback = callbackWeak.get();
            if (callback != null) {
                callback.onRecordDownloaded(durationMillis);
            }
        }
    }

    /**
     * FileStoreExecutor fires this when a chunk write fails and when writing the trailer or
     * closing the file fails.
     */
    protected void fireRecordingError() {
        final List<WeakReference<IMediaServiceEvents>> mCallbacksList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> callbackWeak : mCallbacksList) {
            IMediaServiceEvents callback = callbackWeak.get();
            if (callback != null) {
                callback.onRecordingError();
            }
        }
    }

    /**
     * Fired after the trailer is written and the duration is saved to storage; the value matches
     * the duration stored in the file.
     */
    protected void fireRecordingFinished(long durationMillis) {
        final List<WeakReference<IMediaServiceEvents>> mCallbacksList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> callbackWeak : mCallbacksList) {
            IMediaServiceEvents callback = callbackWeak.get();
            if (callback != null) {
                callback.onRecordingFinished(durationMillis);
            }
        }
    }

    /**
     * Upload failures reach listeners through this method, separately from recording errors.
     */
    protected void fireUploadError() {
        final List<WeakReference<IMediaServiceEvents>> mCallbacksList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> callbackWeak : mCallbacksList) {
            IMediaServiceEvents callback = callbackWeak.get();
            if (callback != null) {
                callback.onUploadError();
            }
        }
    }

    protected void fireRecordUploaded() {
        final List<WeakReference<IMediaServiceEvents>> mCallbacksList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> callbackWeak : mCallbacksList) {
            IMediaServiceEvents callback = callbackWeak.get();
            if (callback != null) {
                callback.onRecordUploaded();
            }
        }
    }
}
