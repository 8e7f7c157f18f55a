/*
 * Downloads avatar images over HTTP on a two-thread pool and hands them to a caller's callback.
 * download queues a task that builds its own HttpClient, fetches the URL and walks the multipart
 * response with SimpleMimeReader, reading the IMPlus headers of each part and delivering the bytes
 * of each part with a positive Content-Length. Callbacks run on pool threads, once per such part,
 * and two downloads can be delivering at the same time.
 */
package ag.shape.groupvox.base.gate_service.net;

import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.NamedThreadFactory;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AvatarDownloader {

    /**
     * Two worker threads, so at most two avatar downloads are in flight; further calls wait in the
     * executor's queue.
     */
    private ExecutorService mAvatarLoadPool = Executors
            .newFixedThreadPool(2, new NamedThreadFactory("avatarDownloader"));

    public static interface IAvatarDownloaderCallback {

        /**
         * avatarId holds the dialog id when dialog is true, otherwise the user id.
         */
        public void avatarLoaded(byte[] avatarData, String hash, String avatarId, String lgn, boolean dialog);
    }

    /**
     * Returns at once; the network work and the callbacks happen later on a pool thread, and
     * failures are only logged, so the callback is simply never called for them.
     */
    public void download(final String url, final IAvatarDownloaderCallback callback) {
        mAvatarLoadPool.execute(new Runnable() {

            @Override
            public void run() {
                HttpParams params = new BasicHttpParams();
                // Connect timeout of 15 seconds; each task gets a fresh client, which the finally
                // block shuts down.
                HttpConnectionParams.setConnectionTimeout(params, 15000);
                HttpClient httpClient = new DefaultHttpClient(params);

                Logger.v("AvatarDownloader > download  avatar: " + url);

                HttpGet method = new HttpGet(url);
                try {
                    HttpResponse response = httpClient.execute(method);
                    BasicManagedEntity ise = (BasicManagedEntity) response.getEntity();

                    // A 401 produces no callbacks; the connection is still released below.
                    if (response.getStatusLine().getStatusCode() == 401) {
                    	Logger.e("AvatarDownloader > download Unathorized 401 response!!");
                    } else {

						SimpleMimeReader smr = new SimpleMimeReader(ise.getContent());
						while (smr.nextPart()) {
	
							String headers = smr.getPartHeader();
	
							String avatarHash = SimpleMimeReader.getHeaderValue(headers, "IMPlus-Hash");
							String userId = SimpleMimeReader.getHeaderValue(headers, "IMPlus-UserID");
							String dlgId = SimpleMimeReader.getHeaderValue(headers, "IMPlus-DlgID");
							String login = SimpleMimeReader.getHeaderValue(headers, "IMPlus-Lgn");
							int contlen = 0;
							try {
								// A missing or non-numeric Content-Length throws and leaves
								// contlen at 0, so only that part is skipped instead of the whole
								// response.
								contlen = Integer.valueOf(SimpleMimeReader.getHeaderValue(headers,
																						  "Content-Length"));
							} catch (Exception e) {
								Logger.e("AvatarDownloader > download error while parsing header: ", headers);
							}
	
							if (contlen > 0) {
								byte[] avatarBytes = smr.getPartDataAsBytes();
								// A non-empty dialog id wins: a part carrying both ids is reported
								// as a dialog avatar keyed by dlgId.
								if (StringUtils.isNotEmpty(dlgId)) {
									callback.avatarLoaded(avatarBytes, avatarHash, dlgId, login, true);
								} else {
									callback.avatarLoaded(avatarBytes, avatarHash, userId, login, false);
								}
							}
	
							Thread.yield();
						}// while
                    }
                    ise.releaseConnection();

                } catch (IOException e) {
                    Logger.e("AvatarDownloader > download IO error during loading avatar: " + url);
                } catch (Exception e) {
                    Logger.e("AvatarDownloader > download error: ", e);
                } catch (OutOfMemoryError oome) {
                    // Catching the error lets one oversized avatar be skipped while the pool
                    // thread stays alive for later downloads.
                    Logger.e("OutOfMemoryError while downloading avatar, will skip it: " + url, oome);
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

            }
        });

    }

}
