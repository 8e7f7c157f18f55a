/*
 * Wraps the native SILK decoder. init checks that the library loaded and initializes the native
 * decoder. decode turns one encoded packet into 16-bit samples and raises a CodecException for any
 * nonzero native status.
 */
package ag.shape.groupvox.base.media_service.voice.silk;

public class SILKDecoder extends SILKConstants {

	private SilkNative mNative = new SilkNative();



	public void init() throws CodecException {
		if (!SilkNative.isLoaded()) {
			throw new CodecException("SilkNative not loaded");
		}

		int result = mNative.initDecoder();
		if (result != 0) {
			throw new CodecException("initDecoder failed: " + result);
		}
	}



	public DecoderResult decode(byte[] encoded) throws CodecException {
		if (!SilkNative.isLoaded()) {
			throw new CodecException("SilkNative not loaded");
		}
		int decodedSamples = (API_FS_HZ * PACKET_SIZE_MS) / 1000;	// Samples in one packet at the API sampling rate

        // This is a fixed 480-sample buffer; the native call reports how many samples it filled
        // through outputSize[0], and that count becomes len.
        short[] decodedData = new short[decodedSamples];
        short[] outputSize = new short[1];
        int result = mNative.decode(encoded, encoded.length, decodedData, outputSize);

        if(result != 0) {
			throw new CodecException("decode failed: " + result);
        }

		return new DecoderResult(decodedData, outputSize[0]);
	}




	public class DecoderResult {

		public short[] data;
		public int len;


		public DecoderResult(short[] data, int len) {
			this.data = data;
			this.len = len;
		}

	}




}
