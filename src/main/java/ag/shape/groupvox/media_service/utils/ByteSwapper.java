package ag.shape.groupvox.media_service.utils;

/**
 * Reverses the byte order of a value, e.g. to write little-endian data with DataOutputStream,
 * which writes big-endian.
 */
public class ByteSwapper
{
    public static short swap(short value)
    {
        return (short) (((value & 0xFF) << 8) | ((value >> 8) & 0xFF));
    }

    public static int swap(int value)
    {
        return ((value & 0xFF) << 24)
                | ((value & 0xFF00) << 8)
                | ((value >>> 8) & 0xFF00)
                | (value >>> 24);
    }
}
