package ag.shape.groupvox;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A second gate client for tests: another user of the gate stand-in's data file, speaking the
 * framed protocol over plain TCP 30000. Received lines are kept until a test takes them with await.
 */
public final class GateClient implements Closeable {

    public final String userId;
    /** The session id the gate gave at login (avatar downloads name it). */
    public String sid;
    private final Socket mSocket = new Socket();
    private final DataOutputStream mOut;
    private final List<String> mReceived = new ArrayList<String>();

    private GateClient(String userId) throws IOException {
        this.userId = userId;
        mSocket.connect(new InetSocketAddress("ptt.gate.example", 30000), 5000);
        mOut = new DataOutputStream(mSocket.getOutputStream());
        Thread reader = new Thread(this::read, "GateClient-" + userId);
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects and signs in as the user, as the app does: AskGateOpt, Id, Login; returns after Auth. */
    public static GateClient login(String userId) throws IOException {
        GateClient client = new GateClient(userId);
        client.send("AskGateOpt br(ANDROID-PTT) imei(test-" + userId + ") ver(1.1) clrs(256000) conf(test) prf(phone) enc(-) plt(ANDROID) pltime(152) rdr(false) loc(en_US)");
        String inst = value(client.await(line -> line.startsWith("Id inst("), 5000), "inst");
        client.send("Id inst(" + inst + ") imei(test-" + userId + ") br(ANDROID-PTT)  rdr(false) cversion(1.1) prtcl(447)");
        client.sid = value(client.await(line -> line.startsWith("Id sid("), 5000), "sid");
        client.send("Login tr(0) lgn(" + userId + ") pwd() clehash() extOpts(accessToken=token-" + userId + ")");
        client.await(line -> line.startsWith("Auth"), 5000);
        return client;
    }

    /** Sends one command line in its own frame. */
    public synchronized void send(String line) throws IOException {
        byte[] text = line.getBytes(StandardCharsets.UTF_8);
        mOut.writeByte(0xFC);
        mOut.writeByte(1);
        mOut.writeInt(text.length);
        mOut.write(text);
        mOut.flush();
    }

    /** Takes the first received line that matches, waiting up to timeoutMs for it. */
    public String await(Predicate<String> matches, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (mReceived) {
            while (true) {
                for (Iterator<String> it = mReceived.iterator(); it.hasNext(); ) {
                    String line = it.next();
                    if (matches.test(line)) {
                        it.remove();
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError(userId + " got no matching line from the gate; got " + mReceived);
                }
                try {
                    mReceived.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Whether a line that matches has been received and not taken yet; does not wait. */
    public boolean has(Predicate<String> matches) {
        synchronized (mReceived) {
            return mReceived.stream().anyMatch(matches);
        }
    }

    /** The value of key(...) in a command line (escapes left as sent), or null. */
    public static String value(String line, String key) {
        Matcher m = Pattern.compile("(?:^| )" + key + "\\(((?:\\\\.|[^)\\\\])*)\\)").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
            while (true) {
                if (in.readUnsignedByte() != 0xFC) {
                    continue;
                }
                in.readUnsignedByte();
                byte[] text = new byte[in.readInt()];
                in.readFully(text);
                synchronized (mReceived) {
                    for (String line : new String(text, StandardCharsets.UTF_8).split("\n")) {
                        mReceived.add(line.trim());
                    }
                    mReceived.notifyAll();
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        mSocket.close();
    }
}
