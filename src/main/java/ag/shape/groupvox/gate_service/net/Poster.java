/*
 * Keeps a framed TCP link to a gate server on its own "Poster" thread, reconnecting with growing
 * pauses, and passes the text of each received frame to a PosterListener. Outgoing requests go
 * into a PosterQueue, whose thread calls doSend to write frames on the shared output stream. The
 * run loop connects, logs in again through backOnline after a reconnect, wakes the queue, then
 * reads frames until an error or abort. Each frame is the marker byte 252, a type byte (1 for
 * UTF-8 text, 2 for compressed), a big-endian 4-byte payload length and the payload. posterStart
 * must run before requests are queued, and stopPoster or abort shut both threads down.
 */
package ag.shape.groupvox.gate_service.net;

import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.gate_service.net.connections.Connection;
import ag.shape.groupvox.gate_service.net.connections.IConnection;
import ag.shape.groupvox.gate_service.net.connections.ProxyConnection;
import ag.shape.groupvox.gate_service.net.connections.SSLConnection;
import ag.shape.groupvox.gate_service.net.connections.SSLProxyConnection;
import ag.shape.groupvox.gate_service.net.protocol.ProtocolCommandFormatter;
import ag.shape.groupvox.gate_service.transport.TransportConstants;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.IntSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.Logger;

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
     * Port for plain connections; SSL connections also use it on every other attempt.
     */
    private static final int GATE_CONNECT_PORT = 30000;

    private static final int SSL_GATE_PORT = 443;

    /**
     * Static, so it is shared by all Poster instances: each SSL attempt uses the current value and
     * flips it, so successive SSL attempts go to 443, 30000, 443 and so on.
     */
    private static int lastSSLConnectPort = Poster.SSL_GATE_PORT;

    /**
     * Cap on run's connect passes; attempts is reset only when a frame is read, so the cap counts
     * passes since the last received frame.
     */
    private static final int MAX_REQUEST_NUMBER = 100;

    private static final long WAIT_FOR_STOP_PERIOD = 1000;

    /**
     * Bounds the scratch buffer in readBytes, so a large declared length does not allocate a
     * buffer of that size before any data arrives.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    private Thread thread;

    /**
     * An empty value means no session (see isSessionEstablished).
     */
    private String sessionID = "";

    /**
     * Volatile because stopPoster sets it from another thread while run and readRequest poll it.
     */
    volatile private boolean aborting = false;

    private PosterListener listener = null;

    private IConnection conn = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;

    /**
     * Set only after the first backOnline call in run, so the first connect skips the login
     * request and every later reconnect sends it.
     */
    private boolean wasconnected = false;

    /**
     * Read by the PosterQueue thread to decide whether to send; written by run and cleared by
     * closeConnection.
     */
    volatile public boolean connected = false;

    /**
     * Counts this poster's attempts; only a successful read resets it to 0.
     */
    private int attempts = 0;

    /**
     * Cleared when a connect throws SecurityException; run then exits and doSend drops every
     * request.
     */
    public boolean allowed = true; // if allowed attribute is false, connection with gate is not allowed

    private PosterQueue sendQueue = null;

    private ISettings mSettings;

    /**
     * May carry a ":port" suffix from getLastGateConnected, which tryToConnect strips before use.
     */
    private String baseUrl; // internal variable for saving gate url between connection attempts

    /**
     * baseUrl stays null here; run then takes it from the last gate saved in settings or from
     * URLProvider.
     */
    public Poster(ISettings settings, PosterListener listener) {
        mSettings = settings;
        this.listener = listener;
    }

    public Poster(ISettings settings, PosterListener listener, String url) {
        mSettings = settings;
        this.listener = listener;
        baseUrl = url;
    }

    /**
     * The queue is created before the reading thread, so sendRequest accepts requests as soon as
     * this returns; the queue thread holds them until connected is true.
     */
    public void posterStart() {
        sendQueue = new PosterQueue(this);
        sendQueue.startThread();

        thread = new Thread(this, "Poster");
        thread.start();
    }

    /**
     * Also notifies the listener on the calling thread.
     */
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
        listener.sidReceived(sessionID);
    }

    public String getSessionID() {
        return sessionID;
    }

    public synchronized boolean isSessionEstablished() {

        return sessionID != null && !sessionID.equals("");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Requests given before posterStart are dropped because sendQueue is still null; empty text
     * becomes the Nop request.
     */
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

    /**
     * Writes one frame and flushes it; a null stream (not connected) or any write error raises
     * IOException, and on error the stream is closed before rethrowing, so later writes fail until
     * a reconnect replaces out.
     */
    private void writeRequest(Request request, DataOutputStream out) throws IOException {

        if (out == null) {
            throw new IOException("Can't send request: " + request);
        }

        String cmd = request.getText();

        // Remove passwords from logs
        if (!Logger.loggingWithPrivateDataEnabled) {
            // Only the logged copy is changed; the bytes sent still come from request.getText().
            // Example: "Login lgn(a) pwd(x) v(1)" is logged as "Login lgn(a)  v(1)".
            if (cmd.startsWith("Login ")) {
                int pos1 = cmd.indexOf("pwd(");
                String s1 = cmd.substring(0, pos1);
                int pos2 = cmd.indexOf(") ", pos1) + 1;
                String s2 = cmd.substring(pos2);
                cmd = s1 + s2;
            }
            // Remove credentials of msg from logs
            if (cmd.startsWith("Msg ")) {
                // Drops everything from "text(" up to the ") lgn(" that follows, keeping " lgn("
                // and the rest.
                int pos1 = cmd.indexOf("text(");
                String s1 = cmd.substring(0, pos1);
                int pos2 = cmd.indexOf(") lgn(", pos1) + 1;
                String s2 = cmd.substring(pos2);
                cmd = s1 + s2;
            }
        }

        String logPrefix = "* To gate: ";
        if (request.getType() == RequestType.COMPRESSED) {
            logPrefix = "To gate compressed: ";
        }
        Logger.d(logPrefix + cmd);

        try {
            if (request.getType() == RequestType.STANDARD) {
                // write command type:

                out.writeByte((byte) 252);

                // write uncompressed data type:
                out.writeByte((byte) 1);

                // write command size:
                byte[] strBytes = request.getText().getBytes("UTF-8");
                // The length is the UTF-8 byte count, not the String length, so multi-byte
                // characters match what readCommand reads; "Nop back(true)" gives 14.
                out.writeInt(strBytes.length);

                // write text:
                out.write(strBytes);
            } else if (request.getType() == RequestType.COMPRESSED) {
                out.writeByte((byte) 252);
                out.writeByte((byte) 2);
                byte[] compressedData = Compressor.compress(request.getText());
                // For type 2 the length prefix is the compressed size, not the text size.
                out.writeInt(compressedData.length);
                out.write(compressedData);
            } else {
                throw new IOException("unknown type: " + request.getType());
            }

            // Pushes the whole frame out now instead of leaving it in the stream's buffer.
            out.flush();

        } catch (IOException e) {
            Logger.d("can't writeRequest: " + e.toString());
            out.close();
            throw e;
        }
    }

    /**
     * Makes one attempt per call: attempt starts at 1, and a general failure decrements it to 0
     * after a 3 s pause, while a SecurityException sets it to 0 directly. run supplies the
     * retries. On success it stores the host and port in settings, which getLastGateConnected
     * reads on the next start.
     */
    private boolean tryToConnect() {

        int attempt = 1;
        boolean connected = false;
        while (attempt > 0 && !connected) {
            try {
                // if baseUrl string contains port, then remove this port
                if (baseUrl.indexOf(':') > 0) {
                    baseUrl = baseUrl.substring(0, baseUrl.indexOf(':'));
                }

                boolean useSSL = mSettings.getBooleanProperty(BooleanSettingKeys.SSL_CONNECTION);
                boolean useProxy = mSettings.getBooleanProperty(BooleanSettingKeys.PROXY_CONNECTION);

                int connectionPort;
                if (useSSL) {
                    // This port is used now, and the shared value flips for the next SSL attempt
                    // by any Poster.
                    connectionPort = lastSSLConnectPort;
                    lastSSLConnectPort = (lastSSLConnectPort == SSL_GATE_PORT) ? GATE_CONNECT_PORT : SSL_GATE_PORT;
                } else {
                    connectionPort = GATE_CONNECT_PORT;
                }

                Logger.d("tryToConnect(host:port) " + baseUrl +  ":" + connectionPort + "; useSSL=" + useSSL + "; useProxy=" + useProxy);

                // Check SSL connection
                if (useSSL) {
                    // With SSL option
                    if (useProxy) {
                        // With Proxy option
                        String proxyUrl = mSettings.getStringProperty(StringSettingKeys.PROXY_URL);
                        int proxyPort = mSettings.getIntProperty(IntSettingKeys.PROXY_PORT);
                        Logger.d("SSL Proxy: " + proxyUrl + ":" + proxyPort);
                        conn = new SSLProxyConnection(proxyUrl, proxyPort, baseUrl, connectionPort);
                    } else {
                        // Without Proxy option
                        conn = new SSLConnection(baseUrl, connectionPort);
                    }
                } else {
                    // Without SSL option
                    if (useProxy) {
                        // With Proxy option
                        String proxyUrl = mSettings.getStringProperty(StringSettingKeys.PROXY_URL);
                        int proxyPort = mSettings.getIntProperty(IntSettingKeys.PROXY_PORT);
                        Logger.d("Proxy: " + proxyUrl + ":" + proxyPort);
                        conn = new ProxyConnection(proxyUrl, proxyPort, baseUrl, connectionPort);
                    } else {
                        // Without Proxy option
                        conn = new Connection(baseUrl, connectionPort);
                    }
                }

                in = new DataInputStream(conn.getInputStream());
                // Both streams come from the same IConnection and are closed together in
                // closeConnection.
                out = new DataOutputStream(conn.getOutputStream());

                connected = true;

                // Saved only after both streams were obtained.
                mSettings.setStringProperty(StringSettingKeys.LAST_GATE_SERVER, baseUrl);
                mSettings.setIntProperty(IntSettingKeys.LAST_GATE_PORT, connectionPort);

                Logger.d("socket connected: " + baseUrl + ":" + connectionPort + "; useSSL=" + useSSL + "; useProxy=" + useProxy);

            } catch (SecurityException se) {
                Logger.d("tryToConnect :: Err-81. " + se);
                attempt = 0;
                // run stops on this flag, and doSend refuses to write.
                allowed = false;
            } catch (Exception e) {
                attempt--;
                // Releases a partly opened connection before the next try; this also clears the
                // connected field.
                closeConnection();

                // wait some time before next attempt
                try {
                    // A fixed 3 s pause after any failure, added to the backoff in run's sleep.
                    Thread.sleep(3000);
                } catch (Exception Type) {
                }

                Logger.d("tryToConnect Attempt failed. next attempt..." + attempt + "\n Err-825. " + e.toString());
            }
            Thread.yield();
        }

        return connected;
    }

    /**
     * Sends the login request on the fresh stream and reads exactly one frame as its reply, which
     * the listener receives like any other response. Any failure is turned into an IOException,
     * which run logs before it still enters the read loop.
     */
    private void backOnline() throws IOException {
        if (wasconnected) {
            Logger.w("backOnline: logging in to gate");

            try {
                String instID = mSettings.getStringProperty(StringSettingKeys.INST_ID);
                String imei = mSettings.getStringProperty(StringSettingKeys.IMEI);
                boolean redirected = mSettings.getBooleanProperty(BooleanSettingKeys.WAS_REDIRECTED);

                ProtocolCommandFormatter formatter = new ProtocolCommandFormatter();
                writeRequest(new Request(RequestType.STANDARD, formatter.getIdRequest(instID, imei, redirected)), out);
                readCommand();

            } catch (Exception e) {
                Logger.w("Login Err-6: " + e.toString());
                throw new IOException();
            }
        }
    }

    /**
     * Discards bytes until the 252 marker, then reads type, length and payload. A payload of any
     * type other than 1 or 2 is read and dropped without notice. read returning -1 means end of
     * stream, and readByte or readInt throw EOFException if the stream ends mid-header.
     */
    private void readCommand() throws IOException {

        // find "begin command" byte
        int ch = in.read();
        while (ch != 252 && ch != -1) {
            ch = in.read();
        }

        if (ch == -1) {
            Logger.i("readCommand - TCP/IP connection is closed (1)");
            throw new IOException("readCommand - TCP/IP connection is closed");
        }

        // read command type
        byte type = in.readByte();

        // The byte is signed, so type values from 128 to 255 read as negative and are rejected.
        if (type <= 0) {
            Logger.i("readCommand - type is less zero");
            throw new IOException("readCommand - wrong type, " + type);
        }

        // read command length
        int size = in.readInt();

        // A zero length is rejected too, so readBytes always gets a positive size.
        if (size <= 0) {
            Logger.i("readCommand - lenght of response string from gate is less zero");
            throw new IOException("readCommand - wrong size of string, " + size);
        }

        byte[] buf = readBytes(in, size);

        if (type == 1) {
            try {
                String responseStr = new String(buf, "UTF-8");
                listener.receiveResponse(responseStr);
            } catch (OutOfMemoryError e) {
                // Rethrown with the sizes so the log shows how large the frame was.
                throw new OutOfMemoryError("Can't create string from buffer, expected size: " + size + ", actual buffer size: " + buf.length);
            }

        } else if (type == 2) {
            try {
                String responseStr = Compressor.decompress(buf);
                listener.receiveResponse(responseStr);

            } catch (DataFormatException e) {
                Logger.i("readCommand - wrong format");
                // A corrupt compressed payload is treated like a broken connection, which ends the
                // read loop.
                throw new IOException("readCommand - wrong format, " + size);
            } catch (OutOfMemoryError e) {
                throw new OutOfMemoryError("Can't create decompressed string from buffer, expected size: " + size + ", actual buffer size: " + buf.length);
            }
        }
    }

    /**
     * Reads exactly size bytes, because read may return fewer than asked and the loop subtracts n
     * each time. Example: size 20000 is read in pieces of at most 8192, such as 8192, 8192 and
     * 3616. Stream end before size bytes throws EOFException.
     */
    private static byte[] readBytes(DataInputStream in, int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(size, READ_CHUNK_SIZE));
        byte[] chunk = new byte[Math.min(size, READ_CHUNK_SIZE)];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            bytes.write(chunk, 0, n);
            remaining -= n;
        }
        return bytes.toByteArray();
    }

    @Override
    public void run() {

        Logger.v("Starting Poster thread, poster hash: " + hashCode());

        // Address order: the URL given to the constructor, then the last gate saved in settings,
        // then URLProvider.
        if (StringUtils.isEmpty(baseUrl)) {
            baseUrl = getLastGateConnected();
        }
        if (StringUtils.isEmpty(baseUrl)) {
            baseUrl = URLProvider.getConnectAddress(mSettings);
        }

        while (!aborting) {
            // When the device is offline, this reports CONNECTION_FAILED once and ends the thread
            // instead of waiting.
            if (!PTTApp.getInstance().isConnectivityAvailable()) {
                //Stop connect attemts if device is offline
                listener.gateConnectionFailed(TransportConstants.CONNECTION_FAILED);
                break;
            }

            // review max number of attempts to connect gate
            if (attempts == MAX_REQUEST_NUMBER) {
                // This trips after 100 passes with no frame read in between, counting passes that
                // connected but failed before reading a frame.
                listener.gateConnectionFailed(TransportConstants.CONNECTION_ATTEMPTS_LIMIT);
                break;
            }

            // Incremented before the attempt, so sleep sees 2 on the first retry.
            attempts++;
            Logger.d("connection attempt N: " + attempts);

            // try to connect
            connected = tryToConnect();

            // security has prohibited us to connect!
            if (!allowed) {
                // A SecurityException during connect stops the thread for good.
                break;
            }

            // if we has reached max attempt trying to connect or aborting then skip to the loop check
            if ((!connected && attempts >= MAX_REQUEST_NUMBER) || aborting) {
                // After the 100th failure, the loop returns to its top, where the limit check
                // reports CONNECTION_ATTEMPTS_LIMIT; when aborting, the loop exits instead.
                closeConnection();
                continue;
            }

            // The pause comes after a failed connect, and attempt 1 never pauses.
            if (attempts > 1 && !connected) {
                sleep(attempts);
            }

            if (!connected) {
                if (!aborting) {
                    Logger.w("Try other URL");
                    // Each failed connect switches to an address from URLProvider before the next
                    // pass.
                    baseUrl = URLProvider.getConnectAddress(mSettings);
                }
                Logger.d("Back to \"Connecting\"...");
                continue;
            }

            // login to gate
            try {
                // A failed login is only logged; reading still starts on the connection.
                backOnline();
            } catch (Exception e) {
                Logger.w("Connecting Err-10: " + e.toString());
            }

            // let the send queue flush pending requests
            sendQueue.wakeUpPosterQueue();

            // remember that we connect at least once. we need it for making reconnection to gate.
            wasconnected = true;

            // Called after the queue is woken, so queued requests may already be going out.
            listener.gateConnected();

            // read loop
            while (!aborting && readRequest()) ;

            // The read loop ended on an error or abort; the link is closed before the next pass
            // reconnects.
            closeConnection();

            Thread.yield();
        } // end main loop while (!aborting)

        Logger.v("Poster thread stopped, poster hash: " + hashCode());
    }

    /**
     * Pause before a retry, by attempt count: 2 waits 5 s, 3 waits 10 s, 4 waits 15 s, 5 waits 20
     * s, and above 5 waits 30 s. An interrupt from stopPoster cuts the pause short.
     */
    private void sleep(int attempts) {
        long sleepTime = 0;
        if (attempts == 2) {
            sleepTime = 5 * 1000; // wait 5 seconds
        } else if (attempts == 3) {
            sleepTime = 10 * 1000; // wait 10 seconds
        } else if (attempts == 4) {
            sleepTime = 15 * 1000; // wait 15 seconds
        } else if (attempts == 5) {
            sleepTime = 20 * 1000; // wait 20 seconds
        } else if (attempts > 5) {
            sleepTime = 30 * 1000; // wait 30 seconds
        }
        try {
            Logger.d("Sleeping Poster thread for " + sleepTime + "ms");
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns whether the read loop goes on. An InterruptedIOException (this includes socket
     * timeouts) keeps the connection, while any other error reports CONNECTION_FAILED, unless
     * aborting, and ends the loop.
     */
    private boolean readRequest() {
        try {
            readCommand();
            // A received frame proves the link works, so the attempt cap starts over.
            attempts = 0; // reset attempts number on successful read
        } catch (InterruptedIOException e) {
            return true;
        } catch (Exception e) {
            if (!aborting) {
                Logger.w("readCommand Err-20: " + e.toString());
                listener.gateConnectionFailed(TransportConstants.CONNECTION_FAILED);
            }
            return false;
        }
        return true;
    }

    /**
     * Runs on the PosterQueue thread; errors propagate so the queue logs and drops that request.
     * While not allowed, the request is dropped with only a warning.
     */
    void doSend(Request request) throws Exception {

        if (!allowed) {
            Logger.w("SecurityError! connection is not allowed");
        } else {
            try {
                writeRequest(request, out);
            } catch (Exception ex) {
                // Adds "ping" when the failed request is the Nop keep-alive that Request makes
                // from empty text.
                Logger.w("doSend Err-21. " + ex + (("Nop back(true)".equals(request.getText())) ? "ping" : ""));
                throw ex;
            }
        }
    }

    /**
     * Can be called repeatedly and from both threads: each stream is closed at most once, close
     * errors are ignored, and the fields are nulled so a later writeRequest throws instead of
     * writing to a closed stream.
     */
    public void closeConnection() {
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

    /**
     * With waitForQueue set, while connected and with requests pending, waits at most 10 periods
     * of 1 s for the queue to drain, leaving early once it is empty. It then sets aborting, stops
     * the queue, interrupts the thread and closes the connection.
     */
    public void stopPoster(boolean waitForQueue) {

        if (connected && !sendQueue.isEmpty() && waitForQueue) {

            for (int i = 0; i < 10; i++) {
                try {
                    Logger.d("Wait sendQueue send all messages");
                    Thread.sleep(Poster.WAIT_FOR_STOP_PERIOD);
                    if (sendQueue.isEmpty()) {
                        break;
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        // Set before the interrupt and close, so the read error they cause is not reported as
        // CONNECTION_FAILED.
        aborting = true;

        if (sendQueue != null) {
            sendQueue.stop();
        }

        if (thread != null) {
            // Cuts short the pauses in sleep and tryToConnect.
            thread.interrupt();
        }

        closeConnection();
    }

    public void abort() {
        stopPoster(false);
    }

    /**
     * Returns "server:port" when a positive port was stored, such as "host:443". tryToConnect
     * strips the port again, so only the host is reused, and the port follows the SSL setting.
     */
    private String getLastGateConnected() {
        String stringProperty = mSettings.getStringProperty(StringSettingKeys.LAST_GATE_SERVER);
        int intProperty = mSettings.getIntProperty(IntSettingKeys.LAST_GATE_PORT);

        if (intProperty > 0) {
            stringProperty = stringProperty + ":" + intProperty;
        }

        return stringProperty;
    }

}
