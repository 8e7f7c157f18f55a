/*
 * Lets a caller start a message's playback at a list position, or stop it.
 */
package ag.shape.groupvox.visual;

import ag.shape.groupvox.model.Message;

public interface IMediaActivity {

    void play(Message message, int position);

    void stop(Message message);
}
