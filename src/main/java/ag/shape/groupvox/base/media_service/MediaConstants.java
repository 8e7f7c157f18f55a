/*
 * Fixed audio parameters for recording and stored voice files; NUMBER_OF_SAMPLES equals
 * SOURCE_SAMPLE_RATE × PACKET_SIZE_MS / 1000, that is 44100 × 20 / 1000.
 */
package ag.shape.groupvox.base.media_service;

public class MediaConstants {
    /**
     * Voice recording constants
     */
    public static final int    NUMBER_OF_SAMPLES = 882;
    public static final int    SOURCE_SAMPLE_RATE = 44100;
    public static final int    TARGET_SAMPLE_RATE = 24000;
    public static final int    PACKET_SIZE_MS = 20;
    public static final int    METADATA_DELIMETER = 0xFFDD;
}
