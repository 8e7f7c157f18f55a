package ag.shape.groupvox.base.media_service.engines;

import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.gate_service.net.protocol.ProtocolCommandFormatter;
import ag.shape.groupvox.base.media_service.MediaServiceParams;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * Builds and opens HTTP connections to the media server for one message: a chunked POST for upload
 * and a ranged GET for download. Both read the server address and identity fields from
 * MediaServiceParams and the group and message ids from the Message, sending them as request
 * headers. Each method returns a connected HttpURLConnection; writing the body or reading the
 * response is left to the caller. A failure to connect is logged and rethrown unchanged.
 */
public class HTTPHelper {

    public static HttpURLConnection createHTTPPostConnection(MediaServiceParams params, Message msg) throws IOException {


        try {
            String urlString = params.mediaServerUpload;
            if (!StringUtils.startsWith(urlString, "http://") && !StringUtils.startsWith(urlString, "https://")) {
                urlString = "http://" + urlString;
            }

            Logger.v("HTTPHelper > createHTTPPostConnection connecting to " + urlString);
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Chunk length 0 selects the default chunk size, letting the caller stream a body of
            // unknown length without buffering it.
            connection.setChunkedStreamingMode(0);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Transfer-encoding", "chunked");
            connection.setRequestProperty("User", params.userId);
            // Identity, gate, instance, group and message ids all travel as custom headers, not in
            // the URL.
            connection.setRequestProperty("Token", params.authToken);
            connection.setRequestProperty("Gate", params.gateIP);
            connection.setRequestProperty("InstId", params.instId);
            connection.setRequestProperty("Chat", msg.getGroupId());
            connection.setRequestProperty("Message", msg.getId());
            // Asking the server to close the connection prevents the connection from being reused
            // for other requests.
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("AppVersion", Utils.getApplicationVersion());
            connection.setRequestProperty("Transport", ProtocolCommandFormatter.TR);
            connection.setUseCaches(false);
            connection.setDoInput(true);

            // Output must be enabled before connect, or the caller could not write the upload
            // body.
            connection.setDoOutput(true);


            connection.connect();

            return connection;
        } catch (IOException e) {
            Logger.v("HTTPHelper > createHTTPPostConnection fail:", e);
            throw e;
        }
    }

    public static HttpURLConnection createHTTPGetConnection(MediaServiceParams params, Message msg) throws IOException {

        try {
            String urlString = params.mediaServerDownload;

            if (!StringUtils.startsWith(urlString, "http://") && !StringUtils.startsWith(urlString, "https://")) {
                urlString = "http://" + urlString;
            }

            Logger.v("HTTPHelper > createHTTPGetConnection connecting to " + urlString);
            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setChunkedStreamingMode(0);

            connection.setRequestMethod("GET");

            connection.setRequestProperty("User", params.userId);
            connection.setRequestProperty("Token", params.authToken);
            connection.setRequestProperty("Gate", params.gateIP);
            // The download request omits InstId, unlike the upload request.
            connection.setRequestProperty("Chat", msg.getGroupId());
            connection.setRequestProperty("Message", msg.getId());
            connection.setRequestProperty("Connection", "close");
            // An open range starting at byte 0 asks for the whole stored file.
            connection.setRequestProperty("Range", "bytes=0-");
            // The download sends a prefixed version string from getAppVersion, while the upload
            // sends the bare version.
            connection.setRequestProperty("AppVersion", getAppVersion());
            connection.setRequestProperty("Transport", ProtocolCommandFormatter.TR);
            connection.setUseCaches(false);
            // A read that stalls for 10 seconds throws, ending the caller's download.
            connection.setReadTimeout(10 * 1000);
            connection.connect();

            return connection;
        } catch (IOException e) {
            Logger.v("HTTPHelper > createHTTPGetConnection fail:", e);
            throw e;

        }
    }

    /**
     * The prefix is one of two tags chosen by PTTApp.isVKVersion, followed by a space and the
     * application version.
     */
    private static String getAppVersion(){
        return "ptt." + (PTTApp.isVKVersion() ? "vk" : "fb") + " " +  Utils.getApplicationVersion();
    }
}
