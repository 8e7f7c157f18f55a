/*
 * Static helpers that turn strings into deflate or GZIP bytes and back. compress and the
 * one-argument decompress form the pair used for compressed gate frames: UTF-8 text deflated in
 * zlib format and inflated back in 512-byte steps.
 */
package ag.shape.groupvox.base.gate_service.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

public class Compressor {

    /**
     * Null or empty input throws InvalidParameterException, so an empty compressed payload can
     * never be produced.
     */
    public static byte[] compress(String str) throws IOException {
        if (str == null || str.length() == 0) {
            throw new InvalidParameterException();
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Deflater compressor = new Deflater();
        // BEST_SPEED trades compression ratio for low CPU cost.
        compressor.setLevel(Deflater.BEST_SPEED);
        compressor.setInput(str.getBytes("UTF-8"));
        compressor.finish();
        byte[] tmpBuf = new byte[512];

        // Because finish() was called, deflate drains all pending output; each pass appends up to
        // 512 bytes until finished() reports the end of the stream.
        while (!compressor.finished()) {
            int count = compressor.deflate(tmpBuf);
            os.write(tmpBuf, 0, count);
        }

        os.close();

        return os.toByteArray();
    }

    public static byte[] compressGZIP(String str) throws IOException {
        if (str == null || str.length() == 0) {
            throw new InvalidParameterException();
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        // getBytes() here uses the platform default charset, while compress encodes as UTF-8.
        gos.write(str.getBytes());
        // Closing the GZIP stream writes its trailer, so toByteArray has to come after this line
        // or the result would be cut short.
        gos.close();
        byte[] compressed = os.toByteArray();
        os.close();
        return compressed;
    }

    public static String decompress(byte[] buf) throws IOException, DataFormatException {
        Inflater decompressor = new Inflater();
        decompressor.setInput(buf);

        byte[] tmpBuf = new byte[512];

        ByteArrayOutputStream bout = new ByteArrayOutputStream(buf.length * 2);
        while (!decompressor.finished()) {
            int count = decompressor.inflate(tmpBuf);
            // No output while the inflater wants more input or a dictionary means the data ended
            // early; the inflater is ended first so its native memory is freed.
            if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
                decompressor.end();
                throw new DataFormatException("incomplete compressed data");
            }
            bout.write(tmpBuf, 0, count);
        }

        decompressor.end();
        bout.close();

        return bout.toString("UTF-8");
    }

    public static String decompress(byte[] data, int sizeBeforeCompress) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data, 0, data.length);
        byte[] retBuf = new byte[sizeBeforeCompress];
        int decompressedDataLength = inflater.inflate(retBuf);
        // One inflate call must yield exactly sizeBeforeCompress bytes; for example, a size of 100
        // with data that inflates to 80 ends the inflater and throws AssertionError.
        if (decompressedDataLength != sizeBeforeCompress) {
            inflater.end();
            throw new AssertionError();
        }
        inflater.end();
        ByteArrayOutputStream bout = new ByteArrayOutputStream(sizeBeforeCompress);
        bout.write(retBuf);
        return bout.toString("UTF-8");
    }
}
