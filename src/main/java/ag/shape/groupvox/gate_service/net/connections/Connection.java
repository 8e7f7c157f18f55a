/*
 * Opens a plain TCP socket to host:port with keep-alive on and stores it in the inherited mSocket.
 * The constructor blocks until it connects, or throws an IOException once GATE_CONNECTION_TIMEOUT
 * milliseconds pass.
 */
package ag.shape.groupvox.gate_service.net.connections;

import ag.shape.groupvox.core.PTTConstants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Connection extends ConnectionBase {
	
	public Connection(String host, int port) throws IOException {

		mSocket = new Socket();
		mSocket.setKeepAlive(true);

		mSocket.connect(new InetSocketAddress(host, port), PTTConstants.GATE_CONNECTION_TIMEOUT);
		
	}

}
