/*
 * Fetches app id and permission settings from the connected gate host over HTTP and saves them
 * under VK or FB keys. run does the whole job in one pass and is meant to be run on a worker
 * thread: it builds the URL from the stored address, fetches the body (unzipping gzip), splits it
 * on "&" into key=value pairs and stores the recognized ones. Failures are logged and leave the
 * settings unchanged, and the HTTP client is shut down at the end either way.
 */
package ag.shape.groupvox.base.visual;

import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.gate_service.net.URLProvider;
import ag.shape.groupvox.base.gate_service.net.protocol.ProtocolCommandFormatter;
import ag.shape.groupvox.base.storage_service.settings.ISettings;
import ag.shape.groupvox.base.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.StreamUtils;
import ag.shape.groupvox.base.utils.URLHelper;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Requests server-specific requisites - like app ID, permissions, etc.
 */
class RequisiteDownloader implements Runnable {

    /**
     * Response keys, matched case-insensitively, that map to the app id and permission settings.
     */
    private static final String APP_PARAM_KEY = "clientId";
    private static final String PERMISSIONS_PARAM_KEY = "scope";

    private ISettings mSettings;

    public RequisiteDownloader(ISettings settings) {
        // Settings are required because run both reads the host from them and writes the results
        // into them.
        if(settings == null) {
            throw new NullPointerException("Can't create " + this.getClass().getName() +
                    " with NULL settings");
        }
        mSettings = settings;
    }

    @Override
    public void run() {
        String host = URLProvider.getConnectAddress(mSettings);
        // With no stored host there is nothing to call, so the run ends without any request.
        if(StringUtils.isEmpty(host)) {
            Logger.w("stored connected address is empty, quiting FBRequisiteDownloader");
            return;
        }

        String url = "http://" + host + "/gate/ptt/permission?branch=" + ProtocolCommandFormatter.BRANCH;
        Logger.v("Downloading requisites, url: " + url);

        HttpParams httpParameters = new BasicHttpParams();
        // Only connection setup is bounded, at 5000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);

        HttpGet method = new HttpGet(url);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        try {
            HttpResponse response = httpClient.execute(method);
            int responseCode = response.getStatusLine().getStatusCode();
            // Any 2xx status is accepted; other codes are logged and nothing is saved.
            if((responseCode >= 200) && (responseCode < 300)) {
                HttpEntity entity = response.getEntity();

                // try to get content encoding
                Header encHeader = entity.getContentEncoding();
                String encoding = null;
                if(encHeader != null) {
                    encoding = encHeader.getValue();
                }

                InputStream inputStream = entity.getContent();
                // Only a "gzip" content encoding, in any letter case, is unzipped; other encodings
                // are read as is.
                boolean gzip = "gzip".equalsIgnoreCase(encoding);
                if(gzip) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                byte[] data;
                try {
                    data = StreamUtils.toBytes(inputStream);
                } finally {
                    // The stream is closed even if reading fails.
                    inputStream.close();
                }
                String content = new String(data, "UTF-8");
                Logger.v("requisite server response: " + content);

                // parse response
                StringTokenizer tokenizer = new StringTokenizer(content, "&");
                // For example "clientId=42&scope=email" becomes the pairs "clientId=42" and
                // "scope=email", handled one by one.
                while(tokenizer.hasMoreTokens()) {
                    processFBKeyValuePair(tokenizer.nextToken());
                }
            } else {
                Logger.w("requisites server returned response code: " + responseCode);
            }
        } catch(Throwable th) {
            Logger.e("Error downloading requisites", th);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Reads tokens split on "=" two at a time as key and value, so "a=1=b=2" yields a→1 and b→2; a
     * key without a value is logged and ends parsing of that pair. Values pass through
     * URLHelper.decode, and unknown keys are skipped.
     */
    private void processFBKeyValuePair(String pair) throws UnsupportedEncodingException {
        StringTokenizer tokenizer = new StringTokenizer(pair, "=");
        while(tokenizer.hasMoreTokens()) {
            String key = tokenizer.nextToken();
            if(!tokenizer.hasMoreTokens()) {
                Logger.w("Error parsing requisite server response: key '"
                        + key + "' has no value");
                return;
            }
            String value = URLHelper.decode(tokenizer.nextToken());

            if(APP_PARAM_KEY.equalsIgnoreCase(key)) {
                Logger.v("Saving APP id: " + value);
                mSettings.setStringProperty(getAppIDProperty(), value);
            } else if(PERMISSIONS_PARAM_KEY.equalsIgnoreCase(key)) {
                Logger.v("Saving permissions: " + value);
                mSettings.setStringProperty(getPermissionsProperty(), value);
            }
        }
    }

    /**
     * Returns app id property name depending on the current social network.
     */
    private StringSettingKeys getAppIDProperty() {
        // VK builds store under VK keys, all others under FB keys.
        return PTTApp.isVKVersion() ? StringSettingKeys.VK_APP_ID : StringSettingKeys.FB_APP_ID;
    }

    /**
     * Returns permissions property name depending on the current social network.
     */
    private StringSettingKeys getPermissionsProperty() {
        return PTTApp.isVKVersion() ? StringSettingKeys.VK_PERMISSIONS : StringSettingKeys.FB_PERMISSIONS;
    }
}
