package ag.shape.groupvox.gate_service.net.connections;

import ag.shape.groupvox.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * IConnection over a socket; subclasses open mSocket in their constructor.
 */
public abstract class ConnectionBase implements IConnection {

	protected Socket mSocket;

	@Override
	public InputStream getInputStream() throws IOException {
		return mSocket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return mSocket.getOutputStream();
	}

	/**
	 * Errors while closing are only logged.
	 */
	@Override
	public void close() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Logger.w("Error closing socket: " + e);
			}
		}
	}

}
