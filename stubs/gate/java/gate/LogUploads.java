// Support log upload stand-in: the support server's log uploader at logs.example (HTTPS on 127.0.0.2:443), logs kept in memory.
package gate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * POST /en/support_device/logs_uploader.php with a multipart/form-data body: keeps the part
 * "userfile" (the gzipped log) under a new id and answers with the URL it can be fetched from;
 * GET of that URL gives the bytes back.
 */
final class LogUploads {

    static final String HOST = "logs.example";
    static final String UPLOADER = "/en/support_device/logs_uploader.php";
    static final String LOGS = "/logs/";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern USERFILE = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"userfile\"");

    private final HttpsServer mServer;
    private final Map<String, byte[]> mLogs = new ConcurrentHashMap<>();
    private final AtomicInteger mNextId = new AtomicInteger(1);

    LogUploads(SSLContext tls, Executor executor) throws IOException {
        InetAddress address = InetAddress.getByAddress(HOST, new byte[] {127, 0, 0, 2});
        mServer = HttpsServer.create(new InetSocketAddress(address, GateServer.TLS_PORT), 50);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.setExecutor(executor);
        mServer.createContext(UPLOADER, this::upload);
        mServer.createContext(LOGS, this::download);
        mServer.start();
    }

    void stop() {
        mServer.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        byte[] log = "POST".equals(exchange.getRequestMethod()) && boundary.find()
                ? userfile(exchange.getRequestBody().readAllBytes(), boundary.group(1)) : null;
        if (log == null || log.length == 0) {
            reply(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        String id = String.valueOf(mNextId.getAndIncrement());
        mLogs.put(id, log);
        reply(exchange, 200, "text/plain", ("https://" + HOST + LOGS + id + ".gz").getBytes(StandardCharsets.US_ASCII));
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(LOGS.length());
        byte[] log = name.endsWith(".gz") ? mLogs.get(name.substring(0, name.length() - 3)) : null;
        if (log == null || !"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, "text/plain", new byte[0]);
        } else {
            reply(exchange, 200, "application/gzip", log);
        }
    }

    /** The data of the body's part named "userfile", or null if it has none. */
    private static byte[] userfile(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (at >= -2) {
            int headers = at + delimiter.length + 2;
            int end = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
            int next = end < 0 ? -1 : indexOf(body, delimiter, end + 4);
            if (next < 0) {
                return null;
            }
            if (USERFILE.matcher(new String(body, headers, end - headers, StandardCharsets.ISO_8859_1)).find()) {
                return Arrays.copyOfRange(body, end + 4, next);
            }
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        for (int i = from; i <= data.length - what.length; i++) {
            if (Arrays.equals(data, i, i + what.length, what, 0, what.length)) {
                return i;
            }
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
