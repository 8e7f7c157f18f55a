/*
 * Listener for playback progress, completion and errors, and for recording, upload and download
 * outcomes, with durations given in milliseconds.
 */
package ag.shape.groupvox.media_service;

import ag.shape.groupvox.model.Message;

@SuppressWarnings("unused")
public interface IMediaServiceEvents {

    void onPlayingFinished(Message msg);

    void onPlayingProgress(Message msg);

    void onPlayingError(Message msg);

    void onRecordingFinished(long durationMillis);

    void onRecordingError();

    void onUploadError();

    void onRecordDownloaded(long durationMillis);

    void onRecordUploaded();
}
