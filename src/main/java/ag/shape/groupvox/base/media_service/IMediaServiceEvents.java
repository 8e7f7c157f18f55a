package ag.shape.groupvox.base.media_service;

import ag.shape.groupvox.base.media_service.media_errors.MediaError;
import ag.shape.groupvox.base.model.Message;

/**
 * Listener for media outcomes: recording finished or failed, upload and download results, and
 * playback progress, finish and errors, all dispatched through MediaEngineBase.
 */
public interface IMediaServiceEvents {

    public void onRecordingFinished(long duration);

    public void onRecordingError();

    public void onRecordUploaded();

    public void onRecordDownloaded(long duration);

    public void onPlayingFinished(Message voiceMessage);

    public void onPlayingError(Message message, MediaError mediaError);

    void onPlayingProgress(Message currentMessage);

    void onUploadError();
}
