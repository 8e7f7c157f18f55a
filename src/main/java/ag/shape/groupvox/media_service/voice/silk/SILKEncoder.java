/*
 * Encodes one frame of 16-bit PCM into SILK bytes through SilkNative and returns a ByteBuffer over
 * exactly the bytes produced.
 */
package ag.shape.groupvox.media_service.voice.silk;

import java.nio.ByteBuffer;

public class SILKEncoder extends SILKConstants
{
    private SilkNative mNative = new SilkNative();

    public void init() throws CodecException
    {
        if (!SilkNative.isLoaded())
            throw new CodecException("SilkNative not loaded");

        int err = mNative.initEncoder();
        if (err != 0)
        {
            throw new CodecException("initEncoder failed: " + err);
        }
    }

    public ByteBuffer encode(short[] sShort) throws CodecException
    {
        if (!SilkNative.isLoaded())
            throw new CodecException("SilkNative not loaded");

        short[] bytesCountOutput = new short[1];
        // The output buffer gets one byte per input sample, so 480 samples give a 480-byte buffer.
        byte[] sourceSILK = new byte[sShort.length];

        // The out-parameter goes in holding the buffer's capacity and is read back afterwards as
        // the number of bytes produced.
        bytesCountOutput[0] = (short)sShort.length;
        int err = mNative.encode(sShort, sShort.length, sourceSILK, bytesCountOutput);

        if (err != 0)
            throw new CodecException("encode returned: " + err);

        // wrap shares the array and sets limit to the byte count, and UploadExecutor sends exactly
        // limit bytes.
        return ByteBuffer.wrap(sourceSILK, 0, bytesCountOutput[0]);
    }
}
