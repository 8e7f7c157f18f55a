/*
 * Holds the SILK codec settings that the encoder and decoder subclasses share. They are protected,
 * so only subclasses and this package can read them. SILKDecoder uses MAX_INTERNAL_FS_HZ and
 * PACKET_SIZE_MS to size its output buffer.
 */
package ag.shape.groupvox.media_service.voice.silk;

public class SILKConstants
{
    protected final int MAX_API_FS_KHZ    = 48;
    protected static final int TARGET_RATE_BPS = 24000;               /* Target bitrate                               */
    protected static final int PACKET_SIZE_MS  = 20;
    /**
     * At 24000 Hz, a 20 ms packet holds 24000 / 50 = 480 samples.
     */
    protected static final int MAX_INTERNAL_FS_HZ = 24000;
    protected static final int API_FS_HZ  = 24000;
    protected static final int COMPLEXITY_MODE = 2;
    protected static final int PACKET_LOSS_PERC = 0;               /* Packet loss rate measured at decoder         */
    protected static final int DTX_ENABLED = 0;
    protected static final int INBANDFEC_ENABLED = 0;
    protected static final int FRAMES_PER_PACKET = 1;
}
