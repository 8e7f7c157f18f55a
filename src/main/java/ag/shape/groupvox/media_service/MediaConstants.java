package ag.shape.groupvox.media_service;

public class MediaConstants {
    public static final int SOURCE_SAMPLE_RATE = 44100;
    public static final int NUMBER_OF_SAMPLES = 882;
    public static final int PACKET_SIZE_MS = 20;
    public static final int TARGET_SAMPLE_RATE = 24000;

    /**
     * Metadata delimiter, used to fit meta data in short (16 bit) frame with byte encoding
     */
    public static final int METADATA_DELIMETER = 0xFFDD;
}
