/*
 * Converts strings to compressed bytes and back with java.util.zip. compress and the first
 * decompress form a pair that uses the zlib format with UTF-8 text. compressGZIP writes a gzip
 * stream using the platform default charset. Null or empty input to either compressor raises
 * InvalidParameterException.
 */
package ag.shape.groupvox.gate_service.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

public class Compressor {

	public static byte[] compress(String str) throws IOException {
		if (str == null || str.length() == 0) {
			throw new InvalidParameterException();
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();		
		Deflater compressor = new Deflater();
		compressor.setLevel(Deflater.BEST_SPEED);

		compressor.setInput(str.getBytes("UTF-8"));
		compressor.finish();		
		byte[] tmpBuf = new byte[512];
		// finish was called first, so deflate drains all remaining output in 512-byte chunks until
		// finished turns true.
		while (!compressor.finished()) {
			int count = compressor.deflate(tmpBuf);
			os.write(tmpBuf, 0, count);
		}
		
		compressor.end();
		os.close();
		return os.toByteArray();
				
	}
	


	public static byte[] compressGZIP(String str) throws IOException {
		if (str == null || str.length() == 0) {
			throw new InvalidParameterException();
		}
		
		ByteArrayOutputStream os = new ByteArrayOutputStream(str.length());		
		GZIPOutputStream gos = new GZIPOutputStream(os);
		gos.write(str.getBytes());
		gos.close();
		byte[] compressed = os.toByteArray();
		os.close();
		return compressed;
				
	}

	public static String decompress(byte[] compressed) throws IOException, DataFormatException {
		Inflater decompressor = new Inflater();
		decompressor.setInput(compressed);
		byte[] tmpBuf = new byte[512];
		ByteArrayOutputStream bout = new ByteArrayOutputStream(compressed.length*2);
		while(!decompressor.finished()) {
			int count = decompressor.inflate(tmpBuf);
			// A zero-byte inflate that needs more input or a preset dictionary means the stream
			// cannot complete; without this check the loop would spin forever.
			if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
				decompressor.end();
				throw new DataFormatException("Incomplete compressed data");
			}
			bout.write(tmpBuf, 0, count);
		}
		decompressor.end();
		bout.close();
		return bout.toString("UTF-8");
	}	
	
	/**
	 * Inflates in a single call into a buffer of exactly decompressedSize bytes, and raises
	 * AssertionError when the produced length differs.
	 */
	public static String decompress(byte[] compressed, int decompressedSize) throws IOException, DataFormatException {
		Inflater inflater = new Inflater();   
		inflater.setInput(compressed, 0, compressed.length);
		byte[] result = new byte[decompressedSize];
		int resultLength = inflater.inflate(result);
		inflater.end();
		if (resultLength != decompressedSize) {
			throw new AssertionError();
		}
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream(decompressedSize);
		bout.write(result);
		
		return bout.toString("UTF-8");
	}	
	
}
