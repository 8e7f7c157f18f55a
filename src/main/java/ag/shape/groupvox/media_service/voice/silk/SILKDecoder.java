/*
 * Decodes one SILK packet into 16-bit PCM through SilkNative after init has set up the decoder
 * state. Each method throws CodecException if the library is not loaded or if the native status is
 * nonzero.
 */
package ag.shape.groupvox.media_service.voice.silk;

public class SILKDecoder extends SILKConstants
{
    /**
     * Each decoder creates its own SilkNative object for its native calls.
     */
    private SilkNative mNative = new SilkNative();

    public void init() throws CodecException
    {
        if (!SilkNative.isLoaded())
            throw new CodecException("SilkNative not loaded");

        int err = mNative.initDecoder();
        // Any nonzero status counts as failure, and its value is carried in the exception message.
        if (err != 0)
        {
            throw new CodecException("initDecoder failed: " + err);
        }
    }

    public DecoderResult decode(byte[] sByte) throws CodecException
    {
        if (!SilkNative.isLoaded())
            throw new CodecException("SilkNative not loaded");

        // Samples of one packet at the internal sampling rate (480)
        int bufferSize = (MAX_INTERNAL_FS_HZ / 50) * (PACKET_SIZE_MS / 20);
        short[] sourcePCM = new short[bufferSize];
        // A one-element array serves as an out-parameter so the native call can report the sample
        // count.
        short[] sourcePCMOutSize = new short[1];

        int err = mNative.decode(sByte, sByte.length, sourcePCM, sourcePCMOutSize);

        if (err != 0)
            throw new CodecException("decode failed: " + err);

        // The result holds the whole 480-sample array; only its first len samples are decoded
        // output.
        return new DecoderResult(sourcePCM, sourcePCMOutSize[0]);
    }

    public class DecoderResult
    {
        public short[] data;
        public int len;

        public DecoderResult(short[] data, int len)
        {
            this.data = data;
            this.len = len;
        }
    }
}
