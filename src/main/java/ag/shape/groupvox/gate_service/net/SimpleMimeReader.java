package ag.shape.groupvox.gate_service.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a multipart body part by part. The boundary is taken from the stream's first line
 * ("--B"). A part is its header lines up to an empty line, then its body up to the next "--B"
 * line; a "--B--" line ends the stream. A body is read by its Content-Length header when the part
 * has one, else up to the next boundary line, so binary bodies (PNG) are kept byte for byte.
 */
public class SimpleMimeReader {

	private static final String CHARSET = "UTF-8";

	private final InputStream mStream;

	private String mBoundary = null;

	private boolean mFinished = false;

	private String mPartHeader = null;

	/**
	 * True while the current part's body has not been read.
	 */
	private boolean mBodyPending = false;

	public SimpleMimeReader(InputStream stream) {
		mStream = new BufferedInputStream(stream);
	}

	/**
	 * Moves to the next part, skipping what is left of the current one. Returns false at the end
	 * of the stream.
	 */
	public boolean nextPart() throws IOException {
		if (mFinished) {
			return false;
		}

		if (mBoundary == null) {
			// the boundary is the first non-empty line
			String line;
			do {
				line = readTextLine();
			} while (line != null && line.trim().length() == 0);

			if (line == null) {
				mFinished = true;
				return false;
			}
			mBoundary = line.trim();
		} else if (mBodyPending) {
			readBody();
			if (mFinished) {
				return false;
			}
		}

		StringBuilder header = new StringBuilder();
		String line;
		while ((line = readTextLine()) != null && line.length() > 0) {
			if (isBoundaryLine(line)) {
				if (header.length() == 0) {
					// an empty part is skipped
					if (mFinished) {
						return false;
					}
					continue;
				}
				// a part with no empty line after its headers, and so no body
				mPartHeader = header.toString();
				mBodyPending = false;
				return true;
			}
			if (header.length() > 0) {
				header.append("\r\n");
			}
			header.append(line);
		}

		if (line == null && header.length() == 0) {
			mFinished = true;
			return false;
		}

		mPartHeader = header.toString();
		mBodyPending = line != null;
		if (!mBodyPending) {
			mFinished = true;
		}
		return true;
	}

	/**
	 * Header lines of the current part, joined by CRLF.
	 */
	public String getPartHeader() {
		return mPartHeader;
	}

	/**
	 * Body of the current part. It can be read once; a second call gives an empty array.
	 */
	public byte[] getPartDataAsBytes() throws IOException {
		if (!mBodyPending) {
			return new byte[0];
		}
		return readBody();
	}

	/**
	 * Value of the "name: value" line in headers (name compared ignoring case), trimmed; null if
	 * there is none.
	 */
	public static String getHeaderValue(String headers, String name) {
		if (headers == null || name == null) {
			return null;
		}

		String[] lines = headers.split("\r?\n");
		for (String line : lines) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	/**
	 * Reads the current body and the boundary line after it.
	 */
	private byte[] readBody() throws IOException {
		mBodyPending = false;

		int contentLength = -1;
		try {
			String value = getHeaderValue(mPartHeader, "Content-Length");
			if (value != null) {
				contentLength = Integer.parseInt(value);
			}
		} catch (NumberFormatException e) {
			contentLength = -1;
		}

		if (contentLength >= 0) {
			byte[] data = new byte[contentLength];
			int offset = 0;
			while (offset < contentLength) {
				int read = mStream.read(data, offset, contentLength - offset);
				if (read == -1) {
					mFinished = true;
					throw new EOFException("Part body is shorter than its Content-Length");
				}
				offset += read;
			}

			// skip the line end after the body, up to the boundary line
			String line;
			while ((line = readTextLine()) != null && !isBoundaryLine(line)) {
				// nothing to keep
			}
			if (line == null) {
				mFinished = true;
			}
			return data;
		}

		// No length: the body ends with the line end right before the boundary line.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] line;
		while ((line = readLine()) != null) {
			if (isBoundaryLine(toText(line))) {
				break;
			}
			body.write(line, 0, line.length);
		}
		if (line == null) {
			mFinished = true;
		}

		byte[] data = body.toByteArray();
		return Arrays.copyOf(data, lengthWithoutLineEnd(data));
	}

	/**
	 * True for "--B" (more parts follow) and for "--B--", which also marks the end of the stream.
	 */
	private boolean isBoundaryLine(String line) {
		String trimmed = line.trim();
		if (trimmed.equals(mBoundary)) {
			return true;
		}
		if (trimmed.equals(mBoundary + "--")) {
			mFinished = true;
			return true;
		}
		return false;
	}

	/**
	 * One line without its line end, or null at the end of the stream.
	 */
	private String readTextLine() throws IOException {
		byte[] line = readLine();
		return line == null ? null : toText(line);
	}

	private static String toText(byte[] line) throws IOException {
		return new String(line, 0, lengthWithoutLineEnd(line), CHARSET);
	}

	/**
	 * Length of the bytes without a final "\n" or "\r\n".
	 */
	private static int lengthWithoutLineEnd(byte[] data) {
		int length = data.length;
		if (length > 0 && data[length - 1] == '\n') {
			length--;
			if (length > 0 && data[length - 1] == '\r') {
				length--;
			}
		}
		return length;
	}

	/**
	 * One line's raw bytes including its '\n', or null at the end of the stream.
	 */
	private byte[] readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		int b;
		while ((b = mStream.read()) != -1) {
			line.write(b);
			if (b == '\n') {
				break;
			}
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		return line.toByteArray();
	}
}
