/*
 * Declares what clients can ask of the media service: recording a Message, playing one from a
 * given position, checking both states and resending unsent voice messages.
 */
package ag.shape.groupvox.base.media_service;

import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.service_base.IPTTBaseService;

public interface IMediaService extends IPTTBaseService {

    boolean prepareForRecording();

    void startRecording(Message message);

    void stopRecording();

    void startPlaying(Message message, int startPosition);

    void stopPlaying();

    boolean isPlaying();

    boolean isRecording();

    Message getCurrentlyPlayingMessage();

    void sendPendingMessages();
}
