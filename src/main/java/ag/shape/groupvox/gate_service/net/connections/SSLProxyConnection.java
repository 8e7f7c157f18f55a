package ag.shape.groupvox.gate_service.net.connections;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

/**
 * TLS connection to the gate through an HTTP proxy: TLS runs inside the CONNECT tunnel.
 */
public class SSLProxyConnection extends ProxyConnection {

	public SSLProxyConnection(String proxyHost, int proxyPort, String host, int port) throws IOException {

		super(proxyHost, proxyPort, host, port);

		// The default TLS socket factory, the same one (and so the same trust store) that
		// SSLConnection's factory uses, and like there no host name check: the gate is reached by
		// IP. The TLS handshake runs on first read or write. Closing the TLS socket closes the
		// tunnel.
		try {
			mSocket = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(mSocket, host, port, true);
		} catch (IOException e) {
			close();
			throw e;
		}
	}

}
