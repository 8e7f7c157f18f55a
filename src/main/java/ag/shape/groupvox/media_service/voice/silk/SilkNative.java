/*
 * Loads the SILKNative library once when the class is loaded and declares the JNI encode and
 * decode entry points. Callers check isLoaded before using them.
 */
package ag.shape.groupvox.media_service.voice.silk;

import ag.shape.groupvox.utils.Logger;

public class SilkNative
{
    private static boolean sLoaded = false;

    static
    {
        boolean error = false;
        try
        {
            // A load failure is logged rather than thrown, so the class still loads and isLoaded
            // reports false.
            System.loadLibrary("SILKNative");
        }
        catch (UnsatisfiedLinkError ex)
        {
            error = true;
            Logger.e("SilkNative error:", ex);
        }

        sLoaded = !error;
    }

    public static boolean isLoaded()
    {
        return sLoaded;
    }

    public native int initEncoder();
    /**
     * The encoder and decoder treat a return of 0 as success, and outLength is a one-element array
     * used as an out-parameter.
     */
    public native int encode(short[] src, int srcLen, byte[] outBuffer, short[] outLength);

    public native int initDecoder();
    public native int decode(byte[] src, int srcLen, short[] outData, short[] outLength);
}
