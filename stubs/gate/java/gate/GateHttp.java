// Gate stand-in: the gate's HTTP side on port 80 - Facebook app requisites, avatars, history, voice upload and download.
package gate;

import gate.GateData.Chat;
import gate.GateData.Message;
import gate.GateData.User;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GateHttp {

    static final String UPLOAD = "/media/upload";
    static final String DOWNLOAD = "/media/download";
    private static final String BOUNDARY = "gate-part";

    private final GateServer mGate;
    private final GateData mData;
    private final HttpServer mServer;

    GateHttp(GateServer gate, int port) throws IOException {
        mGate = gate;
        mData = gate.mData;
        mServer = HttpServer.create(new InetSocketAddress(GateServer.LOOPBACK, port), 50);
        mServer.setExecutor(gate.mThreads);
        context("/gate/ptt/permission", this::permission);
        context("/gate/get_avatar", this::avatar);
        context("/history/api/v1.0/history", this::history);
        context(UPLOAD, this::upload);
        context(DOWNLOAD, this::download);
        mServer.start();
    }

    void stop() {
        mServer.stop(0);
    }

    private interface Handler {
        void handle(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException;
    }

    private void context(String path, Handler handler) {
        HttpHandler wrapped = exchange -> {
            if (GateServer.LOG) {
                System.out.println("gate http: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
            try {
                handler.handle(exchange, query(exchange.getRequestURI().getRawQuery()));
            } catch (JSONException | RuntimeException e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        };
        mServer.createContext(path, wrapped);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                query.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** GET ?branch=..: "clientId=<app id>&scope=<permissions>". */
    private void permission(HttpExchange exchange, Map<String, String> query) throws IOException {
        String body = "clientId=" + URLEncoder.encode(mData.appId, StandardCharsets.UTF_8)
                + "&scope=" + URLEncoder.encode(mData.permissions, StandardCharsets.UTF_8);
        reply(exchange, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GET ?sid=S&tr1=0&lgn1=L&id1=I or &dlgid1=G: one part whose IMPlus-* headers name the avatar
     * and whose body is the PNG; 401 for an unknown session, 404 if there is no avatar.
     */
    private void avatar(HttpExchange exchange, Map<String, String> query) throws IOException {
        File file;
        String header;
        synchronized (mData) {
            if (!mGate.isSession(query.get("sid"))) {
                reply(exchange, 401, "text/plain", new byte[0]);
                return;
            }
            String dlgid = query.get("dlgid1");
            User user = mData.users.get(query.getOrDefault("id1", ""));
            file = dlgid != null ? mGate.avatarOf(dlgid) : user != null ? user.avatar : null;
            header = dlgid != null ? "IMPlus-DlgID: " + dlgid : "IMPlus-UserID: " + query.get("id1");
        }
        if (file == null || !file.isFile()) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] png = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + BOUNDARY + "\r\n" + header + "\r\nIMPlus-Lgn: " + query.getOrDefault("lgn1", "")
                + "\r\nIMPlus-Hash: " + GateData.hash(png) + "\r\nContent-Type: image/png\r\nContent-Length: "
                + png.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(png);
        body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        reply(exchange, 200, "multipart/mixed; boundary=" + BOUNDARY, body.toByteArray());
    }

    /**
     * GET ?lgn=L&dlgid=G&ts_begin=..&ts_end=..&limit=N: the chat's messages with ts_begin <= ts <
     * ts_end, newest first, as JSON in the header block of one part (the app reads it from there).
     * 403 if L is not a member of G.
     */
    private void history(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        synchronized (mData) {
            Chat chat = mData.chats.get(query.getOrDefault("dlgid", ""));
            if (chat == null || !chat.members.contains(query.get("lgn"))) {
                reply(exchange, 403, "text/plain", new byte[0]);
                return;
            }
            long begin = number(query.get("ts_begin"), 0);
            long end = number(query.get("ts_end"), Long.MAX_VALUE);
            long limit = number(query.get("limit"), 50);
            List<Message> list = new ArrayList<>(mData.messages.values());
            for (int i = list.size() - 1; i >= 0 && items.length() < limit; i--) {
                Message message = list.get(i);
                if (message.dlgid.equals(chat.id) && message.ts >= begin && message.ts < end) {
                    items.put(item(message));
                }
            }
        }
        String body = "--" + BOUNDARY + "\r\n" + new JSONObject().put("messages", items) + "\r\n\r\n\r\n--" + BOUNDARY + "--\r\n";
        reply(exchange, 200, "multipart/mixed; boundary=" + BOUNDARY, body.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject item(Message message) throws JSONException {
        JSONObject item = new JSONObject().put("dlgid", message.dlgid).put("id", message.from)
                .put("msgId", message.msgId).put("ts", message.ts);
        if (message.text != null) {
            return item.put("type", "text").put("text", message.text);
        }
        byte[] voice;
        synchronized (message) {
            voice = message.voice.toByteArray();
            item.put("status", message.status);
        }
        return item.put("type", "voice").put("size", voice.length).put("duration", GateData.voiceDuration(voice));
    }

    private static long number(String text, long otherwise) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /**
     * POST with headers User, Chat and Message, body streamed while the sender records. The other
     * members get the voice message's status start with the first bytes, then complete (with 200
     * to the sender) when the body ends, or incomplete if it breaks off.
     */
    private void upload(HttpExchange exchange, Map<String, String> query) throws IOException {
        String user = exchange.getRequestHeaders().getFirst("User");
        String msgId = exchange.getRequestHeaders().getFirst("Message");
        Message message;
        boolean fresh;
        synchronized (mData) {
            Chat chat = mData.chats.get(String.valueOf(exchange.getRequestHeaders().getFirst("Chat")));
            message = mData.messages.get(String.valueOf(msgId));
            if (!"POST".equals(exchange.getRequestMethod()) || chat == null || !chat.members.contains(user)
                    || msgId == null || msgId.isEmpty() || (message != null && message.text != null)) {
                reply(exchange, 403, "text/plain", new byte[0]);
                return;
            }
            fresh = message == null;
            if (fresh) {
                message = new Message();
                message.msgId = msgId;
                message.dlgid = chat.id;
                message.from = user;
                mData.messages.put(msgId, message);
                chat.time = message.ts;
            }
            synchronized (message) {
                message.voice = new ByteArrayOutputStream();
                message.status = "start";
            }
        }
        String status = "complete";
        boolean announced = !fresh;
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                synchronized (message) {
                    message.voice.write(buffer, 0, n);
                    message.notifyAll();
                }
                if (!announced) {
                    announce(message, "start");
                    announced = true;
                }
            }
        } catch (IOException e) {
            status = "incomplete";
        }
        if (!announced) {
            announce(message, "start");
        }
        synchronized (message) {
            message.status = status;
            message.notifyAll();
        }
        if (status.equals("complete")) {
            exchange.sendResponseHeaders(200, -1);
        }
        announce(message, status);
    }

    private void announce(Message message, String status) {
        synchronized (mData) {
            mGate.deliver(message, status, null);
        }
    }

    /**
     * GET with header Message: the voice bytes as uploaded; while the upload goes on, they are
     * streamed as they come.
     */
    private void download(HttpExchange exchange, Map<String, String> query) throws IOException {
        Message message;
        synchronized (mData) {
            message = mData.messages.get(String.valueOf(exchange.getRequestHeaders().getFirst("Message")));
            Chat chat = message == null ? null : mData.chats.get(message.dlgid);
            if (message == null || message.text != null || chat == null
                    || !chat.members.contains(exchange.getRequestHeaders().getFirst("User"))) {
                reply(exchange, 404, "text/plain", new byte[0]);
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        OutputStream out = exchange.getResponseBody();
        int sent = 0;
        while (true) {
            byte[] chunk;
            boolean done;
            synchronized (message) {
                try {
                    while (message.voice.size() <= sent && "start".equals(message.status)) {
                        message.wait(1000);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                byte[] all = message.voice.toByteArray();
                chunk = Arrays.copyOfRange(all, Math.min(sent, all.length), all.length);
                done = !"start".equals(message.status);
            }
            if (sent == 0) {
                // the length is known only once the upload has ended; until then the reply is chunked
                exchange.sendResponseHeaders(200, !done ? 0 : chunk.length == 0 ? -1 : chunk.length);
            }
            out.write(chunk);
            out.flush();
            sent += chunk.length;
            if (done) {
                return;
            }
        }
    }
}
