/*
 * Fetches the app id and permission scope from the gate server and stores them in the settings
 * given to the constructor. run() sends one HTTP GET, unwraps a gzip body when the response says
 * so, decodes it as UTF-8 and splits it on '&' into key=value pairs. Each pair goes to
 * processFBKeyValuePair, which saves the two keys it recognises. Every failure is logged rather
 * than thrown, so callers learn the outcome only by reading the settings afterwards.
 */
package ag.shape.groupvox.visual;

import ag.shape.groupvox.gate_service.net.URLProvider;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.StreamUtils;
import ag.shape.groupvox.utils.URLHelper;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class FBRequisiteDownloader implements Runnable {

    /**
     * Keys are matched case-insensitively in processFBKeyValuePair, so 'ClientId' and 'SCOPE' are
     * accepted too.
     */
    private static final String FP_APP_PARAM_KEY = "clientId";
    private static final String FP_PERMISSIONS_PARAM_KEY = "scope";

    private ISettings mSettings;


    public FBRequisiteDownloader(ISettings settings) {
        // Checked up front so a missing settings object fails when the object is built, not later
        // inside run().
        if (settings == null) {
            throw new NullPointerException("Can't create " + this.getClass().getName() + " with NULL settings");
        }
        mSettings = settings;
    }

    @Override
    public void run() {

        final String url = "http://" + URLProvider.getConnectAddress(mSettings) + "/gate/ptt/permission?branch=ANDROID-PTT";
        Logger.v("Downloading FB requisites, url: " + url);

        final HttpParams httpParams = new BasicHttpParams();
        // Only the connect phase is limited, to 5000 ms; no read timeout is set here.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);

        final HttpGet method = new HttpGet(url);
        final HttpClient httpClient = new DefaultHttpClient(httpParams);

        try {
            final HttpResponse response = httpClient.execute(method);

            final int responseCode = response.getStatusLine().getStatusCode();
            // Any 2xx status is parsed; other statuses are only logged and leave stored values
            // untouched.
            if (responseCode >= 200 && responseCode < 300) {
                final HttpEntity entity = response.getEntity();

                final Header encHeader = entity.getContentEncoding();
                String encoding = null;
                if (encHeader != null) {
                    encoding = encHeader.getValue();
                }

                InputStream inputStream = entity.getContent();

                // equalsIgnoreCase with a null encoding yields false, so a missing header means
                // the body is read as it is.
                final boolean gzip = "gzip".equalsIgnoreCase(encoding);
                if (gzip) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                byte[] data;
                try {
                    data = StreamUtils.toBytes(inputStream);
                } finally {
                    // Closed even when reading fails, before the exception reaches the outer
                    // catch.
                    inputStream.close();
                }
                String content = new String(data, "UTF-8");
                Logger.v("FB requisite server response: " + content);

                // StringTokenizer drops empty tokens, so 'clientId=a&&scope=b' still yields
                // exactly two pairs.
                final StringTokenizer tokenizer = new StringTokenizer(content, "&");
                while (tokenizer.hasMoreTokens()) {
                    processFBKeyValuePair(tokenizer.nextToken());
                }
            } else {
                Logger.w("FB requisites server returned response code: " + responseCode);
            }
        } catch (Throwable t) {
            Logger.e("Error downloading FB requisites", t);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Example: 'clientId=123' saves the decoded '123' as FB_APP_ID, and 'scope=x' saves the
     * decoded 'x' as FB_PERMISSIONS. A pair with any other key is read but not saved.
     */
    private void processFBKeyValuePair(String pair) throws UnsupportedEncodingException {
        final StringTokenizer tokenizer = new StringTokenizer(pair, "=");
        while (tokenizer.hasMoreTokens()) {
            final String key = tokenizer.nextToken();
            if (tokenizer.hasMoreTokens()) {
                final String value = URLHelper.decode(tokenizer.nextToken());
                if (FP_APP_PARAM_KEY.equalsIgnoreCase(key)) {
                    Logger.v("Saving FB APP id: " + value);
                    mSettings.setStringProperty(StringSettingKeys.FB_APP_ID, value);
                } else if (FP_PERMISSIONS_PARAM_KEY.equalsIgnoreCase(key)) {
                    Logger.v("Saving FB permissions: " + value);
                    mSettings.setStringProperty(StringSettingKeys.FB_PERMISSIONS, value);
                }
            } else {
                // A token with no value, such as 'clientId' alone, stops parsing of this pair
                // only; run() still passes the remaining pairs.
                Logger.w("Error parsing FB requisite server response: key '" + key + "' has no value");
                break;
            }
        }
    }
}
