package ag.shape.groupvox.gate_service.net.connections;

import ag.shape.groupvox.core.PTTConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP connection to the gate through an HTTP proxy: the proxy is asked with CONNECT to open a
 * tunnel to host:port, and the socket then carries the gate's data unchanged.
 */
public class ProxyConnection extends ConnectionBase {

	/**
	 * Limit for the proxy's reply headers, so a broken proxy can't make us read forever.
	 */
	private static final int MAX_REPLY_SIZE = 8192;

	public ProxyConnection(String proxyHost, int proxyPort, String host, int port) throws IOException {

		mSocket = new Socket();
		mSocket.setKeepAlive(true);

		// Same 20 second connect timeout as the direct connection.
		mSocket.connect(new InetSocketAddress(proxyHost, proxyPort), PTTConstants.GATE_CONNECTION_TIMEOUT);

		try {
			openTunnel(host, port);
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	private void openTunnel(String host, int port) throws IOException {
		String target = host + ":" + port;

		OutputStream out = mSocket.getOutputStream();
		out.write(("CONNECT " + target + " HTTP/1.1\r\n"
				+ "Host: " + target + "\r\n"
				+ "\r\n").getBytes("ISO-8859-1"));
		out.flush();

		// The reply is read byte by byte up to the empty line, so no tunnel data is taken from
		// the stream.
		InputStream in = mSocket.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int matched = 0;
		while (matched < 4) {
			int b = in.read();
			if (b == -1) {
				throw new IOException("Proxy closed the connection during CONNECT to " + target);
			}
			reply.write(b);
			if (reply.size() > MAX_REPLY_SIZE) {
				throw new IOException("Proxy reply to CONNECT is too long");
			}
			// looking for "\r\n\r\n"
			if ((matched % 2 == 0 && b == '\r') || (matched % 2 == 1 && b == '\n')) {
				matched++;
			} else {
				matched = (b == '\r') ? 1 : 0;
			}
		}

		String replyText = reply.toString("ISO-8859-1");
		int lineEnd = replyText.indexOf("\r\n");
		String statusLine = lineEnd >= 0 ? replyText.substring(0, lineEnd) : replyText;

		// "HTTP/1.1 200 Connection established"
		String[] parts = statusLine.split(" ");
		if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].startsWith("2")) {
			throw new IOException("Proxy refused CONNECT to " + target + ": " + statusLine);
		}
	}

}
