/*
 * Copies the first usable PCM samples between short and float arrays. A usable of 0 or less gives
 * an empty array, and a usable larger than the source throws an index exception.
 */
package ag.shape.groupvox.media_service.utils;

public class Converter
{
    public static float[] floatMe(short[] pcms, int usable)
    {
        if(usable <= 0)
            return new float[0];

        float[] floater = new float[usable];

        for(int pcmIdx = 0; pcmIdx < usable ; ++pcmIdx)
        {
            floater[pcmIdx] = (float) pcms[pcmIdx];
        }

        return floater;
    }

    public static short[] shortMe(float[] pcms, int usable)
    {
        if(usable <= 0)
            return new short[0];

        short[] shorter = new short[usable];

        for(int pcmIdx = 0; pcmIdx < usable; ++pcmIdx)
        {
            // The cast truncates toward zero, and values outside the short range wrap to their low
            // 16 bits, so 40000.0f becomes -25536.
            shorter[pcmIdx] = (short) pcms[pcmIdx];
        }

        return shorter;
    }
}
