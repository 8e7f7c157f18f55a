/*
 * Keeps a persistent TCP or TLS connection to the gate server, optionally through a proxy, and
 * exchanges framed text commands over it. posterStart starts a PosterQueue for outgoing requests
 * and a thread running run, which connects, backs off and switches address on failure, then reads
 * frames in a loop and hands each decoded response to the PosterListener. writeRequest frames
 * outgoing requests onto the shared out stream, while closeConnection and stopPoster tear the
 * shared streams down from any thread. Each frame is a 0xFC marker, a type byte (1 for plain
 * UTF-8, 2 for deflated), a big-endian 4-byte length and the payload.
 */
package ag.shape.groupvox.base.gate_service.net;

import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.gate_service.net.connections.Connection;
import ag.shape.groupvox.base.gate_service.net.connections.IConnection;
import ag.shape.groupvox.base.gate_service.net.connections.ProxyConnection;
import ag.shape.groupvox.base.gate_service.net.connections.SSLConnection;
import ag.shape.groupvox.base.gate_service.net.connections.SSLProxyConnection;
import ag.shape.groupvox.base.storage_service.settings.ISettings;
import ag.shape.groupvox.base.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.IntSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.base.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.zip.DataFormatException;

import org.apache.commons.lang.StringUtils;

public class Poster implements Runnable {

	/**
	 * Plain TCP gate port, also used as the alternate port on every other SSL attempt.
	 */
	private static final int GATE_CONNECT_PORT = 30000;
	private static final int SSL_GATE_PORT = 443;
	/**
	 * Connection attempts allowed before run reports failure code 23; a successfully read frame
	 * resets the count.
	 */
	private static final int MAX_REQUEST_NUMBER = 100;
	private static final long WAIT_FOR_STOP_PERIOD = 1000L;

	private String baseUrl;
	private final ISettings mSettings;
	private Thread thread;

	/**
	 * Empty until setSessionID is called; isSessionEstablished treats empty or null as no session.
	 */
	private String sessionID = "";

	private PosterListener listener = null;

	private PosterQueue sendQueue = null;

	private IConnection conn = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;

	/**
	 * Static, so the SSL port alternation is shared across all Poster instances in the process.
	 */
	private static int lastSSLConnectPort = SSL_GATE_PORT;
	private int attempts = 0;
	private boolean wasconnected = false;
	/**
	 * Set by stopPoster on another thread and read by both loops in run, hence volatile.
	 */
	private volatile boolean aborting = false;

	public volatile boolean connected = false;
	/**
	 * Cleared on a SecurityException while connecting; run then exits and doSend drops every later
	 * request.
	 */
	public boolean allowed = true;

	public Poster(ISettings settings, PosterListener listener) {
		mSettings = settings;
		this.listener = listener;
	}

	/**
	 * An explicit url takes precedence in run over the last-used and provider addresses.
	 */
	public Poster(ISettings settings, PosterListener listener, String url) {
		mSettings = settings;
		this.listener = listener;
		baseUrl = url;
	}

	/**
	 * Must be called before sendRequest has any effect, since the queue is created here; the queue
	 * starts before the reader thread.
	 */
	public void posterStart() {
		sendQueue = new PosterQueue(this);
		sendQueue.startThread();

		thread = new Thread(this, "Poster");
		thread.start();
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
		listener.sidReceived(sessionID);
	}

	public String getSessionID() {
		return sessionID;
	}

	public synchronized boolean isSessionEstablished() {
		return !(sessionID == null || sessionID.equals(""));
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void sendRequest(String request) {
		if (sendQueue != null) {
			sendQueue.sendRequest(new Request(RequestType.STANDARD, request));
		}
	}

	public void sendCompressedRequest(String request) {
		if (sendQueue != null) {
			sendQueue.sendRequest(new Request(RequestType.COMPRESSED, request));
		}
	}

	private void writeRequest(Request request, DataOutputStream out) throws IOException {
		// After closeConnection has nulled out, every request written fails here with an
		// IOException.
		if (out == null)
			throw new IOException("Can't send request: " + request);
		String cmd = request.getText();
        // Masking only changes the logged copy; the bytes sent below come from request.getText()
        // unchanged. For "Login lgn(a) pwd(x) v(1)" everything from pwd( through its closing
        // parenthesis is cut, logging "Login lgn(a)  v(1)".
        if (!Logger.loggingWithPrivateDataEnabled && cmd.startsWith("Login ")) {
			int pos1 = cmd.indexOf("pwd(");
			String s1 = cmd.substring(0, pos1);
			int pos2 = cmd.indexOf(") ", pos1) + 1;
			String s2 = cmd.substring(pos2);
			cmd = s1 + s2;
		}
        if (!Logger.loggingWithPrivateDataEnabled && cmd.startsWith("Msg ")) {
			int pos1 = cmd.indexOf("text(");
			String s1 = cmd.substring(0, pos1);
			// Cuts from text( up to the parenthesis just before lgn(, keeping lgn( and everything
			// after it.
			int pos2 = cmd.indexOf(") lgn(", pos1) + 1;
			String s2 = cmd.substring(pos2);
			cmd = s1 + s2;
		}
		String logPrefix = "* To gate: ";
		if (request.getType() == RequestType.COMPRESSED) {
			logPrefix = "To gate compressed: ";
		}
		Logger.d(logPrefix + cmd);
		try {
			if (request.getType() == RequestType.STANDARD) {
				// Frame header: marker 0xFC, then type 1 for plain UTF-8; writeInt puts the byte
				// length in big-endian order, matching readInt in readCommand.
				out.writeByte(0xFC);
				out.writeByte(1);
				byte[] strBytes = request.getText().getBytes("UTF-8");
				out.writeInt(strBytes.length);
				out.write(strBytes);
			} else if (request.getType() == RequestType.COMPRESSED) {
				out.writeByte(0xFC);
				out.writeByte(2);
				byte[] compressedData = Compressor.compress(request.getText());
				out.writeInt(compressedData.length);
				out.write(compressedData);
			} else {
				throw new IOException("unknown type: " + request.getType());
			}

			out.flush();
		} catch (IOException e) {
			Logger.d("can't writeRequest: " + e.toString());
			// The stream is closed before rethrowing, so later writes on it also fail until a new
			// connection replaces out.
			out.close();
			throw e;
		}

	}

	/**
	 * Makes a single connection try, since attempt starts at 1 and each failure decrements it; on
	 * success it stores conn, in and out and records the server and port in settings for
	 * getLastGateConnected.
	 */
	private boolean tryToConnect() {
		int attempt = 1;
		boolean connected = false;
		while (attempt > 0 && !connected) {
			try {
				// Strips a ":port" suffix (58 is the colon character), so "host:443" becomes
				// "host"; the port always comes from the SSL setting below.
				if (baseUrl.indexOf(58) > 0) {
					baseUrl = baseUrl.substring(0, baseUrl.indexOf(58));
				}
				
				boolean useSSL = mSettings.getBooleanProperty(BooleanSettingKeys.SSL_CONNECTION);
				boolean useProxy = mSettings.getBooleanProperty(BooleanSettingKeys.PROXY_CONNECTION);
				int connectionPort;
				
				if (useSSL) {
					// With SSL, tries alternate between ports: 443, then 30000, then 443 again.
					connectionPort = lastSSLConnectPort;
					lastSSLConnectPort = (lastSSLConnectPort == SSL_GATE_PORT) ? GATE_CONNECT_PORT : SSL_GATE_PORT;
					
				} else {
					connectionPort = GATE_CONNECT_PORT;
				}

				Logger.d("tryToConnect(host:port) " + baseUrl + ":" + connectionPort + "; useSSL=" + useSSL
						+ "; useProxy=" + useProxy);
				if (useSSL) {
					if (useProxy) {
						String proxyUrl = mSettings.getStringProperty(StringSettingKeys.PROXY_URL);
						int proxyPort = mSettings.getIntProperty(IntSettingKeys.PROXY_PORT);
						Logger.d("SSL Proxy: " + proxyUrl + ":" + proxyPort);
						conn = new SSLProxyConnection(proxyUrl, proxyPort, baseUrl, connectionPort);
					} else {
						conn = new SSLConnection(baseUrl, connectionPort);
					}
				} else {
					if (useProxy) {
						String proxyUrl = mSettings.getStringProperty(StringSettingKeys.PROXY_URL);
						int proxyPort = mSettings.getIntProperty(IntSettingKeys.PROXY_PORT);
						Logger.d("Proxy: " + proxyUrl + ":" + proxyPort);
						conn = new ProxyConnection(proxyUrl, proxyPort, baseUrl, connectionPort);
					} else {
						conn = new Connection(baseUrl, connectionPort);
					}
				}

				in = new DataInputStream(conn.getInputStream());
				out = new DataOutputStream(conn.getOutputStream());
				connected = true;
				
				// Saved only after both streams are open, so a host that failed is never recorded
				// as the last gate.
				mSettings.setStringProperty(StringSettingKeys.LAST_GATE_SERVER, baseUrl);
				mSettings.setIntProperty(IntSettingKeys.LAST_GATE_PORT, connectionPort);

				Logger.d("socket connected: " + baseUrl + ":" + connectionPort + "; useSSL=" + useSSL + "; useProxy="
						+ useProxy);

			} catch (SecurityException se) {
				Logger.d("tryToConnect :: Err-81. " + se);
				// A SecurityException ends retrying at once and blocks all further connecting and
				// sending.
				attempt = 0;
				allowed = false;
			} catch (Exception e) {
				attempt--;
				closeConnection();
				try {
					// A 3-second pause after each failed try, on top of the backoff applied in
					// run.
					Thread.sleep(3000L);
				} catch (Exception ex) {
				}
				Logger.d("tryToConnect Attempt failed. next attempt..." + attempt + "\n Err-825. " + e.toString());
			}
			Thread.yield();
		}
		return connected;
	}

	private void readCommand() throws IOException {

		int ch = in.read();
		// Skips bytes until a 0xFC marker, so stray data between frames is discarded instead of
		// being misparsed.
		while (ch != 0xFC && ch != -1) {
			ch = in.read();
		}
		if (ch == -1) {
			Logger.i("readCommand - TCP/IP connection is closed (1)");
			throw new IOException("readCommand - TCP/IP connection is closed");
		}
		byte type = in.readByte();
		// readByte is signed, so type values above 127 read as negative and are rejected as well.
		if (type <= 0) {
			Logger.i("readCommand - type is less zero");
			throw new IOException("readCommand - wrong type, " + type);
		}

		int size = in.readInt();
		if (size <= 0) {
			Logger.i("readCommand - lenght of response string from gate is less zero");
			throw new IOException("readCommand - wrong size of string, " + size);
		}

		byte[] buf = readPayload(size);

		// Frames of any type other than 1 or 2 are read in full but dropped, which keeps the
		// stream aligned on the next frame.
		if (type == 1) {
        	try {
        		String responseStr=new String(buf,"UTF-8");
        		listener.receiveResponse(responseStr);
			} catch (OutOfMemoryError e) {
				throw new OutOfMemoryError("Can't create string from buffer, expected size: "+size+", actual buffer size: " + buf.length);
			}

		} else if (type == 2) {
			try {
				String responseStr = Compressor.decompress(buf);
				listener.receiveResponse(responseStr);
			} catch (DataFormatException e) {
				Logger.i("readCommand - wrong format");
				throw new IOException("readCommand - wrong format, " + size);
			} catch (OutOfMemoryError e) {
				throw new OutOfMemoryError("Can't create decompressed string from buffer, expected size: "+size+", actual buffer size: " + buf.length);
			}
		}
	}
	
	private byte[] readPayload(int size) throws IOException {
		// Reads exactly size bytes in chunks of at most 8192, so a very large length is not
		// allocated up front; end of stream midway throws EOFException.
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream payload = new ByteArrayOutputStream(Math.min(size, chunk.length));
		int remaining = size;
		while (remaining > 0) {
			int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (count == -1) {
				throw new EOFException();
			}
			payload.write(chunk, 0, count);
			remaining -= count;
		}
		return payload.toByteArray();
	}

	/**
	 * Thread body: each outer pass makes one connection try, and once connected the inner loop
	 * reads frames until an error or abort, after which the outer loop reconnects.
	 */
	public void run() {

		Logger.v("Starting Poster thread, poster hash: " + hashCode());

		// Address order: the constructor url, then the last gate saved in settings, then a fresh
		// address from URLProvider.
		if(StringUtils.isEmpty(baseUrl)) {
			baseUrl = getLastGateConnected();
		}
		if(StringUtils.isEmpty(baseUrl)) {
			baseUrl = URLProvider.getConnectAddress(mSettings);
		}

		while (!aborting) {
			
			// With no network at all, the thread stops with code 22 instead of retrying.
			if (!PTTApp.getInstance().isConnectivityAvailable()) {
				listener.gateConnectionFailed((byte) 22);
				break;
			}
			
			if (attempts == MAX_REQUEST_NUMBER) {
				
				listener.gateConnectionFailed((byte) 23);
				break;
			}
			attempts++;
			Logger.d("connection attempt N: " + attempts);

			connected = tryToConnect();
			// close connect on security exception
			if (allowed == false) {
				break;
			}
			// at the attempt limit, go back to the loop head to report the failure
			if ((!connected && !(attempts < MAX_REQUEST_NUMBER)) || aborting) {
				continue;
			}
			// Backoff starts from the second attempt; the first failure retries without this extra
			// wait.
			if (attempts > 1 && !connected) {
				sleep(attempts);
			}

			if (!connected) {

					if (!aborting) {
						Logger.w("Try other URL");
						// A failed try asks URLProvider for another address before the next
						// attempt.
						baseUrl = URLProvider.getConnectAddress(mSettings);
					}
					Logger.d("Back to \"Connecting\"...");
					continue; // try get new IP address
				}


			sendQueue.wakeUpPosterQueue();
			wasconnected = true;
			listener.gateConnected();

			while (!aborting) {
				try {
					readCommand();
					// Any successfully read frame resets the attempt counter, so the 100-attempt
					// limit counts only consecutive failures.
					attempts = 0;
				} catch (InterruptedIOException e) {
					// socket timeout when read data
				} catch (Exception e) {
					// During stopPoster the streams are closed under the reader; the resulting
					// error is ignored and the loop ends because aborting is set.
					if(aborting) {
						continue;
					}
					Logger.w("readCommand Err-20: " + e.toString());
					closeConnection();
					listener.gateConnectionFailed((byte) 22);
					break;
				}
			}
			Thread.yield();
		} // main loop

		Logger.v("Poster thread stopped, poster hash: " + hashCode());
	}

	private void sleep(int attempts) {
		long sleepTime = 0;
		// Backoff by attempt number: 2 waits 1 s, 3 waits 3 s, 4 waits 5 s, 5 waits 10 s, 6 waits
		// 20 s, 7 and above wait 30 s, and attempt 1 waits 0.
		if (attempts == 2) {
			sleepTime = 1000L;
		} else if (attempts == 3) {
			sleepTime = 3000L;
		} else if (attempts == 4) {
			sleepTime = 5000L;
        } else if (attempts == 5){
            sleepTime = 10000L;
        } else if (attempts == 6) {
			sleepTime = 20000L;
		} else if (attempts > 6) {
			sleepTime = 30000L;
		}
		try {
			Logger.d("Sleeping Poster thread for "+sleepTime+"ms");
			// stopPoster interrupts this thread, which cuts the wait short so that shutdown is not
			// delayed.
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			//NOTE: do nothing
		}
	}

	/**
	 * Writes on the caller's thread and rethrows failures so the caller can react.
	 */
	void doSend(Request request) throws Exception {
		if (!allowed) {
			Logger.w("SecurityError! connection is not allowed");
			return;
		}
		try {
			writeRequest(request, out);
		} catch (Exception ex) {
			Logger.w("doSend Err-21. " + ex + (("Nop back(true)".equals(request.getText())) ? "ping" : ""));
			throw ex;
		}
	}

	public void closeConnection() {
		// Each stream is nulled even if close throws, so later writes fail fast in writeRequest
		// and the next tryToConnect starts from scratch.
		connected = false;
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
			} finally {
				out = null;
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
			} finally {
				in = null;
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			} finally {
				conn = null;
			}
		}
		Logger.v("Poster connection closed");
	}

	public void stopPoster(boolean waitForQueue) {
        // With waitForQueue, a connected poster checks up to 10 times at one-second intervals for
        // the send queue to drain before closing.
        if (connected) {
            if(!sendQueue.isEmpty() && waitForQueue)
                for (int i = 0; i < 10; i++) {
                    try {
                        Logger.d("Wait sendQueue send all messages");
                        Thread.sleep(WAIT_FOR_STOP_PERIOD);
                        if (sendQueue.isEmpty())
                            break;
                    }catch (InterruptedException e){break;}
                }
            
		}
		// aborting is set before the streams close, so the reader treats the resulting stream
		// error as a shutdown and not as a connection failure.
		aborting = true;
		if (sendQueue != null) {
			sendQueue.stop();
		}
		if (thread != null) {
			thread.interrupt();
		}
		closeConnection();
	}

	public void abort() {
		stopPoster(false);
	}

	private String getLastGateConnected() {
		String stringProperty;
		// Returns "" when settings are unusable, so run falls through to URLProvider; a port is
		// appended only when positive, e.g. "host" and 443 give "host:443", which tryToConnect
		// strips again.
		if (mSettings != null && mSettings.isValid()) {
			stringProperty = mSettings.getStringProperty(StringSettingKeys.LAST_GATE_SERVER);
			int intProperty = mSettings.getIntProperty(IntSettingKeys.LAST_GATE_PORT);
			if (intProperty > 0) {
				stringProperty = stringProperty + ":" + intProperty;
			}
		} else {
			Logger.w("settings link is not valid, will use default gate instead of last one");
			stringProperty = "";
		}
		return stringProperty;
	}
}
