/*
 * Wraps the native SILK encoder. init checks the library and initializes native state. encode
 * compresses one array of 16-bit samples into bytes and throws CodecException when the library is
 * missing or the native status is nonzero.
 */
package ag.shape.groupvox.base.media_service.voice.silk;

public class SILKEncoder extends SILKConstants {

	private SilkNative mNative = new SilkNative();


	public void init() throws CodecException {
		if (!SilkNative.isLoaded()) {
			throw new CodecException("SilkNative not loaded");
		}

		int result = mNative.initEncoder();
        if (result != 0) {
			throw new CodecException("initEncoder failed: " + result);
        }
	}



	public EncoderResult encode(short[] decodedData) throws CodecException {
		EncoderResult result;

		// A null input returns an empty result without touching the native library.
		if (decodedData == null) {
			result = new EncoderResult(null, 0);
		} else {
			if (!SilkNative.isLoaded()) {
				throw new CodecException("SilkNative not loaded");
			}

			short[] actualEncodedBytes = new short[1];
			// The output gets one byte per input sample, and actualEncodedBytes[0] is set to that
			// capacity before the call. The count the native code leaves there becomes len, and
			// the short cast wraps for inputs longer than 32767 samples.
			byte[] encodedData = new byte[decodedData.length];
			actualEncodedBytes[0] = (short) decodedData.length;
			int encodeErrorCode = mNative.encode(decodedData, decodedData.length, encodedData, actualEncodedBytes);

			if (encodeErrorCode != 0) {
				throw new CodecException("encode returned: " + encodeErrorCode);
			}

			result = new EncoderResult(encodedData, actualEncodedBytes[0]);
		}

		return result;
	}




	public class EncoderResult {

		public byte[] data;
		public int len;


		public EncoderResult(byte[] data, int len) {
			this.data = data;
			this.len = len;
		}

	}


}
