/*
 * Copies sample arrays between short and float one element at a time, taking only the first
 * nElements. A count of zero or less gives an empty array, and a count beyond the input length
 * throws.
 */
package ag.shape.groupvox.base.media_service.utils;

public class Converter {

	public static float[] floatMe(short[] input, int nElements) {
		float[] buffer;
		if (nElements <= 0) {
			buffer = new float[0];
		} else {
			buffer = new float[nElements];
			for (int i = 0; i < nElements; ++i) {
				buffer[i] = input[i];
			}
		}
		return buffer;
	}



	public static short[] shortMe(float[] input, int nElements) {
		short[] buffer;
		if (nElements <= 0) {
			buffer = new short[0];
		} else {
			buffer = new short[nElements];
			for (int i = 0; i<nElements; ++i) {
				// The cast truncates toward zero and then keeps the low 16 bits, so 40000.0f
				// becomes -25536.
				buffer[i] = (short)input[i];
			}
		}
		return buffer;
	}


}
