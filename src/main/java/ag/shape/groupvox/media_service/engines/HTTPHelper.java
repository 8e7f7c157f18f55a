/*
 * Opens HttpURLConnections to the media server, a chunked POST for upload and a GET for download,
 * and identifies the user, gate, chat and message with custom request headers taken from
 * MediaServiceParams and the Message. Both methods return a connection that is already connected;
 * writing the body, reading the response and disconnecting are left to the caller. Failures are
 * logged and rethrown.
 */
package ag.shape.groupvox.media_service.engines;

import ag.shape.groupvox.media_service.MediaServiceParams;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

public class HTTPHelper {

    public static HttpURLConnection createHTTPPostConnection(MediaServiceParams mediaServiceParams, Message message) throws IOException {
        HttpURLConnection connection;
        String mediaServerUrl;
        try {
            if (StringUtils.startsWith(mediaServiceParams.mediaServerUpload, "http://")
                    || StringUtils.startsWith(mediaServiceParams.mediaServerUpload, "https://")) {
                mediaServerUrl = mediaServiceParams.mediaServerUpload;
            } else {
                mediaServerUrl = "http://" + mediaServiceParams.mediaServerUpload;
            }
            Logger.v("HTTPHelper > createHTTPPostConnection connecting to " + mediaServerUrl);

            URL url = new URL(mediaServerUrl);
            connection = (HttpURLConnection) url.openConnection();

            // A chunk length of 0 selects the default chunk size, so the body can be streamed
            // without knowing its total length in advance.
            connection.setChunkedStreamingMode(0);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Transfer-encoding", "chunked");

            // Identification travels only in these headers; none of it is placed in the URL.
            connection.setRequestProperty("User", mediaServiceParams.userId);
            connection.setRequestProperty("Token", mediaServiceParams.authToken);
            connection.setRequestProperty("Gate", mediaServiceParams.gateIP);
            connection.setRequestProperty("InstId", mediaServiceParams.instId);
            connection.setRequestProperty("Chat", message.getGroupId());
            connection.setRequestProperty("Message", message.getId());

            // Asks the server to close the connection after this request instead of keeping it
            // alive.
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("AppVersion", Utils.getApplicationVersion());
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Connects before returning; the caller obtains the output stream from the open
            // connection.
            connection.connect();


        } catch (IOException ex) {
            // Logged at verbose level and rethrown unchanged, so the caller decides how to report
            // an upload failure.
            Logger.v("HTTPHelper > createHTTPPostConnection fail:", ex);
            throw ex;
        }
        return connection;
    }

    public static HttpURLConnection createHTTPGetConnection(MediaServiceParams mediaServiceParams, Message message) throws IOException {
        HttpURLConnection connection;
        String mediaServerUrl;
        try {
            if (StringUtils.startsWith(mediaServiceParams.mediaServerDownload, "http://")
                    || StringUtils.startsWith(mediaServiceParams.mediaServerDownload, "https://")) {
                mediaServerUrl = mediaServiceParams.mediaServerDownload;
            } else {
                mediaServerUrl = "http://" + mediaServiceParams.mediaServerDownload;
            }
            Logger.v("HTTPHelper > createHTTPGetConnection connecting to " + mediaServerUrl);

            URL url = new URL(mediaServerUrl);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");

            // Same identifying headers as the upload except InstId, which the download request
            // does not send.
            connection.setRequestProperty("User", mediaServiceParams.userId);
            connection.setRequestProperty("Token", mediaServiceParams.authToken);
            connection.setRequestProperty("Gate", mediaServiceParams.gateIP);
            connection.setRequestProperty("Chat", message.getGroupId());
            connection.setRequestProperty("Message", message.getId());
            connection.setRequestProperty("Connection", "close");
            // An open-ended range from byte 0 requests the whole recording.
            connection.setRequestProperty("Range", "bytes=0-");
            connection.setRequestProperty("AppVersion", Utils.getApplicationVersion());
            connection.setUseCaches(false);
            // Reads time out after 10,000 ms; no connect timeout is set, so connecting uses the
            // platform default.
            connection.setReadTimeout(10000);

            connection.connect();
        } catch (IOException ex) {
            Logger.v("HTTPHelper > createHTTPGetConnection fail:", ex);
            throw ex;
        }
        return connection;
    }
}
