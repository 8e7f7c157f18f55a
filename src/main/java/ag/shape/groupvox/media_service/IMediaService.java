/*
 * Contract for preparing, starting and stopping the recording of a message, playing a message from
 * a millisecond offset, and checking whether either is active.
 */
package ag.shape.groupvox.media_service;

import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.service_base.IPTTBaseService;

@SuppressWarnings("unused")
public interface IMediaService extends IPTTBaseService {

    boolean prepareForRecording();

    void startRecording(Message msg);

    void stopRecording();

    void startPlaying(Message msg, int startOffsetMillis);

    void stopPlaying();

    boolean isPlaying();

    boolean isRecording();

}
