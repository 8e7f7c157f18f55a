/*
 * Fixed SILK codec settings that subclasses inherit; of these, the decoder reads only API_FS_HZ
 * and PACKET_SIZE_MS, to size its output buffer.
 */
package ag.shape.groupvox.base.media_service.voice.silk;

public class SILKConstants {

    protected final int MAX_API_FS_KHZ = 48;
    protected static final int DTX_ENABLED = 0;
    protected static final int COMPLEXITY_MODE = 2;
    protected static final int INBANDFEC_ENABLED = 0;
    protected static final int FRAMES_PER_PACKET = 1;
    /**
     * Example: 24000 Hz * 20 ms / 1000 gives 480 samples per decoded packet.
     */
    protected static final int PACKET_SIZE_MS = 20;
    protected static final int TARGET_RATE_BPS = 24000;    // Bits
    protected static final int MAX_INTERNAL_FS_HZ = 24000;
    protected static final int PACKET_LOSS_PERC = 0;
    protected static final int API_FS_HZ = 24000;
}
