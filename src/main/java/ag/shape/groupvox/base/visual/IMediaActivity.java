package ag.shape.groupvox.base.visual;

import ag.shape.groupvox.base.model.Message;

/**
 * This is interface for activities that are able to play and stop playback of media.
 */
public interface IMediaActivity {

    /**
     * Play media file
     * @param message - message to be played
     * @param startOffset - offset from file start
     */
    void play(Message message, int startOffset);

    /**
     * Stop media file if it is playing.
     * @param message to be stopped.
     */
    void stop(Message message);

}
