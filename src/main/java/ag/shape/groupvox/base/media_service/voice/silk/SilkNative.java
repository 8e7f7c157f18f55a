/*
 * Loads the SILKNative library once when the class initializes and exposes its entry points. A
 * load failure is logged and leaves isLoaded false; the encoder and decoder check that flag before
 * calling the native methods, and they treat a nonzero return as failure.
 */
package ag.shape.groupvox.base.media_service.voice.silk;

import ag.shape.groupvox.base.utils.Logger;

public class SilkNative {

	private static boolean sLoaded = false;

	static {
		try {
			System.loadLibrary("SILKNative");
			sLoaded = true;
		} catch (UnsatisfiedLinkError ex) {
			Logger.e("SilkNative error:", ex);
		}
	}


	public static boolean isLoaded() {
		return sLoaded;
	}

	public native int initEncoder();


	public native int encode(short[] data, int length, byte[] out, short[] outputSize);


	public native int initDecoder();


	public native int decode(byte[] data, int length, short[] out, short[] outputSize);




}
