package ag.shape.groupvox.base.media_service.engines;

import ag.shape.groupvox.base.media_service.IMediaServiceEvents;
import ag.shape.groupvox.base.media_service.media_errors.MediaError;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.utils.CallbacksList;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Base for the recording and playing engines: it holds the registered IMediaServiceEvents
 * listeners and sends each kind of event to them. Each fire method takes getCopy of the
 * CallbacksList and unwraps each WeakReference. It then calls the listener on whatever thread
 * fired the event, such as the fileStore thread used by FileStoreExecutor. Listeners whose
 * reference has been cleared are skipped, so a listener that was never removed does not cause a
 * NullPointerException.
 */
public abstract class MediaEngineBase {

    private final CallbacksList<IMediaServiceEvents> mCallbacks = new CallbacksList<IMediaServiceEvents>();

    /**
     * MediaService calls this on both engines during cleanup, on destroy and on the shutdown
     * timer.
     */
    public abstract void releaseMedia();

    /**
     * MediaService adds the same session callback to both engines, so one listener hears recording
     * and playback events.
     */
    public void addCallback(IMediaServiceEvents callback) {
        mCallbacks.add(callback);
    }

    public void removeCallback(IMediaServiceEvents callback) {
        mCallbacks.remove(callback);
    }



    /**
     * Same pattern as all fire methods: iterate the list from getCopy, not the live list, and skip
     * listeners already collected.
     */
    protected void firePlayingFinished(Message voiceMessage) {
        List<WeakReference<IMediaServiceEvents>> tmpList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> wrCallback : tmpList) {
            IMediaServiceEvents client = wrCallback.get();
            if (client != null) {
                client.onPlayingFinished(voiceMessage);
            }
        }
    }

    protected void firePlayingProgress(Message voiceMessage) {
        List<WeakReference<IMediaServiceEvents>> tmpList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> wrCallback : tmpList) {
            IMediaServiceEvents client = wrCallback.get();
            if (client != null) {
                client.onPlayingProgress(voiceMessage);
            }
        }
    }

    protected void firePlayingError(Message voiceMessage, MediaError mediaError) {
        List<WeakReference<IMediaServiceEvents>> tmpList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> wrCallback : tmpList) {
            IMediaServiceEvents client = wrCallback.get();
            if (client != null) {
                client.onPlayingError(voiceMessage, mediaError);
            }
        }
    }

    protected void fireRecordDownloaded(long voiceDuration) {
        List<WeakReference<IMediaServiceEvents>> tmpList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> wrCallback : tmpList) {
            IMediaServiceEvents client = wrCallback.get();
            if (client != null) {
                client.onRecordDownloaded(voiceDuration);
            }
        }
    }

    /**
     * Called from FileStoreExecutor both when a chunk write fails and when the file cannot be
     * finished.
     */
    protected void fireRecordingError() {
        List<WeakReference<IMediaServiceEvents>> tmpList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> wrCallback : tmpList) {
            IMediaServiceEvents client = wrCallback.get();
            if (client != null) {
                client.onRecordingError();
            }
        }
    }

    /**
     * FileStoreExecutor fires this only after the trailer is written, the file is closed and the
     * duration is saved.
     */
    protected void fireRecordingFinished(long duration) {
        List<WeakReference<IMediaServiceEvents>> tmpList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> wrCallback : tmpList) {
            IMediaServiceEvents client = wrCallback.get();
            if (client != null) {
                client.onRecordingFinished(duration);
            }
        }
    }

    protected void fireUploadError() {
        List<WeakReference<IMediaServiceEvents>> tmpList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> wrCallback : tmpList) {
            IMediaServiceEvents client = wrCallback.get();
            if (client != null) {
                client.onUploadError();
            }
        }
    }

    protected void fireRecordUploaded() {
        List<WeakReference<IMediaServiceEvents>> tmpList = mCallbacks.getCopy();
        for (WeakReference<IMediaServiceEvents> wrCallback : tmpList) {
            IMediaServiceEvents client = wrCallback.get();
            if (client != null) {
                client.onRecordUploaded();
            }
        }
    }
}
