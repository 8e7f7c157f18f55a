/*
 * Fetches avatar images from a gate server over HTTP in the background and passes each one to a
 * caller's callback. formatAvatarURL builds the request URL, and download runs the GET on a
 * two-thread pool. It then walks the multipart reply part by part and reports every part with a
 * positive Content-Length. Callbacks therefore run on pool threads, and up to two downloads
 * proceed at once.
 */
package ag.shape.groupvox.gate_service.net;

import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.NamedThreadFactory;
import ag.shape.groupvox.utils.URLHelper;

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
	 * Two worker threads bound concurrency: a third download waits in the queue until one of the
	 * first two finishes.
	 */
	private ExecutorService mAvatarLoadPool = Executors.newFixedThreadPool(2,
			new NamedThreadFactory("avatarDownloader"));

	public interface IAvatarDownloaderCallback {
		/**
		 * isDialog tells whether id holds a dialog identifier (true) or a user identifier (false).
		 */
		void avatarLoaded(byte[] data, String hash, String id, String login, boolean isDialog);
	}	

	public String formatAvatarURL(String host, String port, String sessionId,
			String lgn, String id, String dlgId) {

		StringBuilder url = new StringBuilder();
		url.append("http://").append(host).append(":").append(port)
				.append("/gate/get_avatar?");

		url.append("sid=").append(URLHelper.encode(sessionId));
		url.append("&tr1=0");
		url.append("&lgn1=").append(URLHelper.encode(lgn));

		if (StringUtils.isNotEmpty(id)) {
			url.append("&id1=").append(URLHelper.encode(id));
		}

		if (StringUtils.isNotEmpty(dlgId)) {
			url.append("&dlgid1=").append(URLHelper.encode(dlgId));
		}

		return url.toString();
	}

	public void download(final String url, final IAvatarDownloaderCallback callback) {

		mAvatarLoadPool.execute(new Runnable() {
			public void run() {
				HttpParams params = new BasicHttpParams();
				// Only the connect timeout is set, at 15000 ms; each task builds its own client,
				// which the finally block shuts down.
				HttpConnectionParams.setConnectionTimeout(params, 15000);
				HttpClient httpClient = new DefaultHttpClient(params);
				Logger.v("AvatarDownloader > download  avatar: "
						+ url);
				HttpGet method = new HttpGet(url);

				try {
					HttpResponse response = httpClient.execute(method);
					BasicManagedEntity ise = (BasicManagedEntity) response
							.getEntity();

					// Only 401 is treated as a refusal; every other status is parsed as a
					// multipart body.
					if (response.getStatusLine().getStatusCode() != 401) {

						SimpleMimeReader smr = new SimpleMimeReader(
								ise.getContent());
						while (smr.nextPart()) {
							String headers = smr.getPartHeader();

							String avatarHash = SimpleMimeReader.getHeaderValue(headers,
									"IMPlus-Hash");

							String userId = SimpleMimeReader.getHeaderValue(headers,
									"IMPlus-UserID");

							String dlgId = SimpleMimeReader.getHeaderValue(headers,
									"IMPlus-DlgID");

							String login = SimpleMimeReader.getHeaderValue(headers,
									"IMPlus-Lgn");

							int contlen = 0;
							try {
								// ignore the content of avatars with no
								// content or content lenght == 0
								contlen = Integer
										.valueOf(SimpleMimeReader
												.getHeaderValue(headers,
														"Content-Length"));

							} catch (Exception e) {
								Logger.e(
										"AvatarDownloader > download error while parsing header: ",
										headers);
							}

							// A missing or unparsable Content-Length leaves contlen at 0, so that
							// part is skipped without reading its data.
							if (contlen > 0) {

								byte[] avatarBytes = smr.getPartDataAsBytes();

								// A non-empty dialog id takes precedence and is reported as the id
								// with isDialog true; otherwise the user id is sent with false.
								if (StringUtils.isNotEmpty(dlgId)) {
									callback.avatarLoaded(avatarBytes,
											avatarHash, dlgId, login, true);
								} else {
									callback.avatarLoaded(
											avatarBytes,
											avatarHash, 
											userId, 
											login, 
											false);
								}

							}

							Thread.yield();

						} // while

					} else {
						Logger.e(
								"AvatarDownloader > download Unathorized 401 response!!");
					}

					ise.releaseConnection();
				} catch (IOException ioe) {
					Logger.e("AvatarDownloader > download IO error during loading avatar: "
							+ url);
				} catch (Exception e) {
					Logger.e("AvatarDownloader > download error: ", e);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}

			} // run
		}); // new Runnable

	}

}
