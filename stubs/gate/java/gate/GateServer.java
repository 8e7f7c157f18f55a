// Gate stand-in: the chat server ("gate") the app logs in to - framed commands on 127.0.0.1 port 30000 and TLS 443, HTTP on 80; also the support log upload (LogUploads).
package gate;

import gate.GateData.Chat;
import gate.GateData.Message;
import gate.GateData.User;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * The gate: holds the sessions (instance id, session id, user) of the connected apps and answers
 * their commands from the state in GateData, telling the other members of a chat what changed.
 * The key store gate-keystore.p12 (password "gatepass") lies beside the data file.
 */
public final class GateServer {

    static final String HOST = "ptt.gate.example";
    static final int GATE_PORT = 30000;
    static final int TLS_PORT = 443;
    static final int HTTP_PORT = 80;
    static final String KEY_STORE = "gate-keystore.p12";
    static final String KEY_STORE_PASSWORD = "gatepass";
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final boolean LOG = Boolean.getBoolean("gate.log");

    final GateData mData;
    private final SSLServerSocketFactory mTls;
    final ExecutorService mThreads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "gate");
        thread.setDaemon(true);
        return thread;
    });
    private final List<ServerSocket> mListeners = new ArrayList<>();
    private final Set<Session> mSessions = ConcurrentHashMap.newKeySet();
    /** Every connection open now, sessions or not yet (a TLS handshake, a pass-through). */
    private final Set<Socket> mSockets = ConcurrentHashMap.newKeySet();
    private GateHttp mHttp;
    private LogUploads mLogs;

    /** One connected app: the socket and what the gate knows of it. */
    final class Session {
        final Socket socket;
        private DataOutputStream mOut;
        String sid;
        String user;

        Session(Socket socket) {
            this.socket = socket;
        }

        /** Sends one command in its own frame: 0xFC, type 1, big-endian length, UTF-8 text. */
        synchronized void send(String line) {
            if (LOG) {
                System.out.println("gate -> " + user + ": " + line);
            }
            try {
                byte[] text = line.getBytes(StandardCharsets.UTF_8);
                mOut.writeByte(0xFC);
                mOut.writeByte(1);
                mOut.writeInt(text.length);
                mOut.write(text);
                mOut.flush();
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    private GateServer(GateData data, SSLServerSocketFactory tls) {
        mData = data;
        mTls = tls;
    }

    /**
     * Starts the gate with the users, Facebook groups and chats of the data file; returns once all
     * ports listen.
     */
    public static GateServer start(File usersJson) throws IOException {
        SSLContext tls = tlsContext(new File(usersJson.getAbsoluteFile().getParentFile(), KEY_STORE));
        GateServer gate = new GateServer(new GateData(usersJson), tls.getServerSocketFactory());
        try {
            gate.listen(GATE_PORT, new ServerSocket());
            gate.listen(TLS_PORT, gate.mTls.createServerSocket());
            gate.mHttp = new GateHttp(gate, HTTP_PORT);
            gate.mLogs = new LogUploads(tls, gate.mThreads);
        } catch (IOException e) {
            gate.stop();
            throw e;
        }
        return gate;
    }

    /** Closes every socket and thread, so a next start can bind the ports again. */
    public void stop() {
        for (ServerSocket listener : mListeners) {
            close(listener);
        }
        for (Socket socket : mSockets) {
            close(socket);
        }
        if (mHttp != null) {
            mHttp.stop();
        }
        if (mLogs != null) {
            mLogs.stop();
        }
        mThreads.shutdownNow();
    }

    /** Runs the gate until the process is ended; the data file is args[0], else groupvox.gate.users, else stubs/gate/users.json. */
    public static void main(String[] args) throws IOException, InterruptedException {
        String file = args.length > 0 ? args[0] : System.getProperty("groupvox.gate.users", "stubs/gate/users.json");
        start(new File(file));
        System.out.println("gate listening on " + LOOPBACK.getHostAddress() + " ports " + GATE_PORT + ", " + TLS_PORT + " (TLS), " + HTTP_PORT + " (HTTP); support logs on 127.0.0.2:" + TLS_PORT);
        Thread.currentThread().join();
    }

    /**
     * TLS from the first provider that has it, as the app's own sockets get it: under Robolectric
     * that is Conscrypt, with which the JDK's own TLS classes can't start in the same process.
     */
    private static SSLContext tlsContext(File keyStore) throws IOException {
        try (InputStream in = new FileInputStream(keyStore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, KEY_STORE_PASSWORD.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, KEY_STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Can't use the key store " + keyStore, e);
        }
    }

    private void listen(int port, ServerSocket listener) throws IOException {
        mListeners.add(listener);
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(LOOPBACK, port), 50);
        mThreads.execute(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    mSockets.add(socket);
                    mThreads.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop, or one failed accept
                }
            }
        });
    }

    /**
     * Reads the frames of one connection. The app speaks first; with its SSL setting on it tries
     * TLS on both ports, so a connection to the plain port that starts with the TLS handshake
     * byte 0x16 (not the frame's 0xFC) is passed on to the TLS port.
     */
    private void serve(Socket socket) {
        Session session = null;
        try {
            InputStream in = socket.getInputStream();
            int first = in.read();
            if (first < 0) {
                return;
            }
            if (first == 0x16 && !(socket instanceof SSLSocket)) {
                Socket tls = new Socket(LOOPBACK, TLS_PORT);
                mSockets.add(tls);
                tls.getOutputStream().write(first);
                mThreads.execute(() -> pipe(socket, tls));
                pipe(tls, socket);
                return;
            }
            in = new SequenceInputStream(new ByteArrayInputStream(new byte[] {(byte) first}), in);
            session = new Session(socket);
            session.mOut = new DataOutputStream(socket.getOutputStream());
            mSessions.add(session);
            DataInputStream frames = new DataInputStream(new BufferedInputStream(in));
            int marker;
            while ((marker = frames.read()) != -1) {
                if (marker != 0xFC) {
                    continue;
                }
                int type = frames.readUnsignedByte();
                byte[] payload = new byte[frames.readInt()];
                frames.readFully(payload);
                String text = type == 2 ? inflate(payload) : new String(payload, StandardCharsets.UTF_8);
                for (String line : text.split("\n")) {
                    if (!line.trim().isEmpty()) {
                        handle(session, line.trim());
                    }
                }
            }
        } catch (IOException | DataFormatException | RuntimeException e) {
            if (LOG) {
                System.out.println("gate: connection ends: " + e);
            }
        } finally {
            if (session != null) {
                mSessions.remove(session);
            }
            close(socket);
            mSockets.remove(socket);
        }
    }

    /** Copies what from sends to to, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // one side closed
        } finally {
            close(from);
            close(to);
        }
    }

    /** The text of a type 2 frame: a zlib stream. */
    private static String inflate(byte[] payload) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(payload);
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                break;
            }
            out.write(buffer, 0, n);
        }
        inflater.end();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // ---------------------------------------------------------------- commands

    private void handle(Session session, String line) {
        if (LOG) {
            System.out.println("gate <- " + session.user + ": " + line);
        }
        Cmd cmd = Cmd.parse(line);
        if (cmd == null) {
            return;
        }
        synchronized (mData) {
            switch (cmd.name) {
                case "AskGateOpt":
                    String inst = "i" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                    mData.instances.add(inst);
                    session.send(Cmd.line("Id", "inst", inst));
                    break;
                case "Id":
                    if (!mData.instances.contains(cmd.get("inst", ""))) {
                        session.send(Cmd.line("Err", "code", 30, "desc", "unknown instance"));
                    } else {
                        session.sid = "s" + UUID.randomUUID().toString().replace("-", "");
                        session.send(Cmd.line("Id", "sid", session.sid));
                    }
                    break;
                case "Login":
                    login(session, cmd);
                    break;
                case "Unreg":
                    session.send(Cmd.line("UnregAck", "tr", "0", "lgn", cmd.get("lgn", "")));
                    session.user = null;
                    session.sid = null;
                    break;
                default:
                    if (session.user != null) {
                        command(session, session.user, cmd);
                    }
            }
        }
    }

    /** Login: Auth, server time, media URLs, the friend list if its hash changed, then what is still unacknowledged. */
    private void login(Session session, Cmd cmd) {
        User user = mData.users.get(cmd.get("lgn", ""));
        if (session.sid == null) {
            session.send(Cmd.line("Err", "code", 30, "desc", "no session"));
            return;
        }
        if (user == null) {
            session.send(Cmd.line("Fail", "code", 19, "desc", "unknown user"));
            return;
        }
        session.user = user.id;
        String contactsHash = mData.contactsHash(user);
        session.send(Cmd.line("Auth", "clehash", contactsHash));
        session.send(Cmd.line("SrvInfo", "timeUTC", System.currentTimeMillis()));
        String media = HOST + ":" + HTTP_PORT;
        session.send(Cmd.line("Feature", "name", "mediaServers", "extOpts",
                "uploadUrl=" + media + GateHttp.UPLOAD + "&downloadUrl=" + media + GateHttp.DOWNLOAD));
        if (!contactsHash.equals(cmd.get("clehash"))) {
            sendContacts(session, user);
        }
        session.send(Cmd.line("CleHash", "type", "ptt", "clehash", contactsHash));
        for (String msgId : new ArrayList<>(mData.unacked.getOrDefault(user.id, Collections.emptySet()))) {
            Message message = mData.messages.get(msgId);
            if (message == null) {
                continue;
            }
            session.send(msgLine(message, user.id, message.text == null ? "start" : null, true));
            if (message.text == null && !"start".equals(message.status)) {
                session.send(msgLine(message, user.id, message.status, true));
            }
        }
    }

    private void sendContacts(Session session, User user) {
        for (String id : user.friends) {
            if (mData.users.containsKey(id)) {
                session.send(Cmd.line("Cle", "type", "ptt", "id", id, "nick", mData.nick(id), "lgn", user.id));
            }
        }
        session.send(Cmd.line("Cle", "type", "ptt", "end", "true", "lgn", user.id));
    }

    private void command(Session session, String user, Cmd cmd) {
        switch (cmd.name) {
            case "Chat":
                chat(session, user, cmd);
                break;
            case "Msg":
                Chat chat = mData.chats.get(cmd.get("dlgid", ""));
                String msgId = cmd.get("msgId", "");
                if (chat == null || !chat.members.contains(user) || msgId.isEmpty() || cmd.get("text") == null) {
                    return;
                }
                if (!mData.messages.containsKey(msgId)) {
                    Message message = new Message();
                    message.msgId = msgId;
                    message.dlgid = chat.id;
                    message.from = user;
                    message.text = cmd.get("text");
                    mData.messages.put(msgId, message);
                    chat.time = message.ts;
                    deliver(message, null, session);
                }
                session.send(Cmd.line("MsgAck", "msgId", msgId));
                break;
            case "MsgAck":
                mData.unacked.getOrDefault(user, new HashSet<>()).remove(cmd.get("msgId", ""));
                break;
            case "AvatarReq":
                if (cmd.get("id") != null) {
                    User of = mData.users.get(cmd.get("id"));
                    if (of != null && of.avatar != null && of.avatar.isFile()) {
                        session.send(Cmd.line("AvatarReady", "id", of.id, "lgn", user));
                    }
                } else if (avatarOf(cmd.get("dlgid", "")) != null) {
                    session.send(Cmd.line("AvatarReady", "dlgid", cmd.get("dlgid"), "lgn", user));
                }
                break;
            default:
                // Feature history, Mode, AvatarOpt, Nop and ChS need no answer.
        }
    }

    File avatarOf(String chatId) {
        Chat chat = mData.chats.containsKey(chatId) ? mData.chats.get(chatId) : mData.fbGroups.get(chatId);
        return chat != null && chat.avatar != null && chat.avatar.isFile() ? chat.avatar : null;
    }

    private void chat(Session session, String user, Cmd cmd) {
        String action = cmd.get("action", "");
        Map<String, String> options = Cmd.options(cmd.get("extOpts"));
        String dlgid = cmd.get("dlgid");
        Chat chat = dlgid == null ? null : mData.chats.get(dlgid);
        boolean member = chat != null && chat.members.contains(user);
        switch (action) {
            case "discover":
                discover(session, user, options.getOrDefault("type", "ptt"), options.get("hash"));
                break;
            case "rosterRequest":
                if (dlgid == null) {
                    User me = mData.users.get(user);
                    if (!mData.contactsHash(me).equals(options.get("hash"))) {
                        sendContacts(session, me);
                    }
                    session.send(Cmd.line("CleHash", "type", "ptt", "clehash", mData.contactsHash(me)));
                } else if ("fb".equals(options.get("type"))) {
                    Chat group = mData.fbGroups.containsKey(dlgid) ? mData.fbGroups.get(dlgid) : chat;
                    if (group != null && group.members.contains(user)) {
                        List<String> ids = new ArrayList<>(group.members);
                        int from = Math.min(number(options.get("offset"), 0), ids.size());
                        int to = Math.min(from + number(options.get("limit"), 50), ids.size());
                        session.send(Cmd.line("Chat", "action", "join", "type", "fb", "dlgid", dlgid,
                                "ids", mData.idsValue(ids.subList(from, to)), "lgn", user));
                    }
                } else if (member) {
                    session.send(joinLine(chat, user, null));
                }
                break;
            case "create":
                if (chat == null && dlgid != null && !dlgid.isEmpty()) {
                    chat = new Chat();
                    chat.id = dlgid;
                    Chat group = mData.fbGroups.get(dlgid);
                    chat.topic = options.getOrDefault("name", group != null ? group.topic : "");
                    chat.avatar = group != null ? group.avatar : null;
                    // a chat made from a Facebook group or event is Facebook-based: read-only (privilege 0)
                    chat.privilege = group != null ? 0 : 1;
                    chat.members.add(user);
                    if (group != null && cmd.get("ids") == null) {
                        chat.members.addAll(group.members);
                        chat.members.retainAll(mData.users.keySet());
                    }
                    mData.chats.put(chat.id, chat);
                    member = true;
                }
                // a create of a chat that exists adds its ids, as invite does
            case "invite":
                if (member) {
                    for (String id : cmd.get("ids", "").split("&")) {
                        if (mData.users.containsKey(id)) {
                            chat.members.add(id);
                        }
                    }
                    chat.time = System.currentTimeMillis();
                    for (String to : chat.members) {
                        sendTo(to, joinLine(chat, to, user));
                    }
                }
                break;
            case "setTopic":
                if (member) {
                    chat.topic = cmd.get("topic", "");
                    chat.time = System.currentTimeMillis();
                    for (String to : chat.members) {
                        sendTo(to, Cmd.line("Chat", "action", "setTopic", "dlgid", chat.id, "topic", chat.topic,
                                "time", chat.time, "lgn", to));
                    }
                }
                break;
            case "bye":
                if (member) {
                    chat.members.remove(user);
                    chat.time = System.currentTimeMillis();
                    for (Message message : mData.messages.values()) {
                        if (message.dlgid.equals(chat.id)) {
                            mData.unacked.getOrDefault(user, new HashSet<>()).remove(message.msgId);
                        }
                    }
                    if (chat.members.isEmpty()) {
                        mData.chats.remove(chat.id);
                        mData.messages.values().removeIf(message -> message.dlgid.equals(dlgid));
                    }
                    for (String to : chat.members) {
                        sendTo(to, Cmd.line("Chat", "action", "leave", "dlgid", chat.id, "actorId", user,
                                "actorNick", mData.nick(user), "hash", mData.chatHash(chat), "time", chat.time, "lgn", to));
                    }
                }
                break;
            default:
        }
    }

    /**
     * The user's chats of a type (ptt, fb with the fbEvent ones, or fb_event): Group lines, an end line and GroupHash;
     * only GroupHash when the app already has the list with this hash.
     */
    private void discover(Session session, String user, String type, String knownHash) {
        String groupType = "fb_event".equals(type) ? "fbEvent" : type;
        List<Chat> list = "ptt".equals(type) ? mData.chatsOf(user) : mData.fbGroupsOf(user, groupType);
        if ("fb".equals(type)) {
            // the app asks for type fb only, and takes the events (fbEvent) from the same stream
            list.addAll(mData.fbGroupsOf(user, "fbEvent"));
        }
        String hash = mData.listHash(list);
        if (!hash.equals(knownHash)) {
            for (Chat chat : list) {
                session.send(Cmd.line("Group", "type", chat.type, "id", chat.id, "name", chat.topic,
                        "hash", mData.chatHash(chat), "privilege", chat.privilege, "time", chat.time));
            }
            session.send(Cmd.line("Group", "type", groupType, "end", "true"));
        }
        session.send(Cmd.line("GroupHash", "type", groupType, "grouphash", hash, "lgn", user));
    }

    private String joinLine(Chat chat, String to, String actor) {
        return Cmd.line("Chat", "action", "join", "type", "ptt", "dlgid", chat.id, "ids", mData.idsValue(chat.members),
                "hash", mData.chatHash(chat), "topic", chat.topic, "privilege", chat.privilege, "time", chat.time,
                "actorId", actor, "actorNick", actor == null ? null : mData.nick(actor), "lgn", to);
    }

    /**
     * Sends a text, or a voice message's status (start, complete or incomplete), to the other
     * members of its chat; a text also goes to the sender's other sessions, as outgoing. Texts and
     * voice starts stay in a member's unacknowledged list until they acknowledge them.
     */
    void deliver(Message message, String voiceStatus, Session origin) {
        Chat chat = mData.chats.get(message.dlgid);
        if (chat == null) {
            return;
        }
        for (String member : chat.members) {
            boolean sender = member.equals(message.from);
            if (sender && voiceStatus != null) {
                continue;
            }
            if (!sender && (voiceStatus == null || "start".equals(voiceStatus))) {
                mData.unacked.computeIfAbsent(member, key -> new LinkedHashSet<>()).add(message.msgId);
            }
            String line = msgLine(message, member, voiceStatus, !sender);
            for (Session session : mSessions) {
                if (member.equals(session.user) && session != origin) {
                    session.send(line);
                }
            }
        }
    }

    private String msgLine(Message message, String to, String voiceStatus, boolean incoming) {
        return Cmd.line("Msg", "id", message.from, "nick", mData.nick(message.from), "msgId", message.msgId,
                "dlgid", message.dlgid, "text", message.text, "msgType", message.text == null ? "voice" : null,
                "time", message.ts, "direction", incoming ? null : "false",
                "extOpts", voiceStatus == null ? null : "status=" + voiceStatus, "lgn", to);
    }

    private void sendTo(String user, String line) {
        for (Session session : mSessions) {
            if (user.equals(session.user)) {
                session.send(line);
            }
        }
    }

    /** True if a session with this id is logged in. */
    boolean isSession(String sid) {
        for (Session session : mSessions) {
            if (sid != null && sid.equals(session.sid) && session.user != null) {
                return true;
            }
        }
        return false;
    }

    private static int number(String text, int otherwise) {
        try {
            return Math.max(0, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
