/*
 * Opens a TLS client socket to host:port through Apache HttpClient's default SSLSocketFactory,
 * storing it in the inherited mSocket with the same keep-alive and timeout as Connection.
 */
package ag.shape.groupvox.gate_service.net.connections;

import ag.shape.groupvox.core.PTTConstants;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SSLConnection extends ConnectionBase {
	
	public SSLConnection(String host, int port) throws IOException {
	
		SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();

		// createSocket() returns an unconnected socket, so keep-alive is set before connect
		// applies the timeout.
		mSocket = factory.createSocket();
		mSocket.setKeepAlive(true);

		mSocket.connect(new InetSocketAddress(host, port), PTTConstants.GATE_CONNECTION_TIMEOUT);

	}

}
