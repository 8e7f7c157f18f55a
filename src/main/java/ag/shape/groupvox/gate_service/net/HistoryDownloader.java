/*
 * Downloads message history for a dialog from a history server in the background and passes the
 * result to a callback. formatHistoryURL builds the query from login, time range, dialog, access
 * token and paging options. download performs the GET on a single worker thread, so requests run
 * one at a time in submission order. The reply is read as multipart, and each part's header text
 * is delivered to the callback on that worker thread.
 */
package ag.shape.groupvox.gate_service.net;

import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.NamedThreadFactory;
import ag.shape.groupvox.utils.URLHelper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HistoryDownloader {

	private ExecutorService mHistoryLoadPool = Executors
			.newSingleThreadScheduledExecutor(new NamedThreadFactory("history"));

	public interface IHistoryDownloaderCallback {
		void historyLoaded(String data);
	}

	/**
	 * Every parameter is appended unconditionally, and each value goes through URLHelper.encode;
	 * host and port are inserted as given.
	 */
	public String formatHistoryURL(String host, String port, String login,
			String timestampBegin, String timestampEnd, String dialogId,String accessToken,
			String limit, String sort, String order) {
	

		StringBuilder url = new StringBuilder();
		url.append("http://").append(host).append(":").append(port)
				.append("/history/api/v1.0/history?");

        url.append("tr=0");
		url.append("&lgn=").append(URLHelper.encode(login));
		url.append("&ts_begin=").append(URLHelper.encode(timestampBegin));
		url.append("&ts_end=").append(URLHelper.encode(timestampEnd));
		url.append("&dlgid=").append(URLHelper.encode(dialogId));
		url.append("&imphToken=").append(URLHelper.encode(accessToken));
		url.append("&limit=").append(URLHelper.encode(limit));
		url.append("&sort=").append(URLHelper.encode(sort));
		url.append("&order=").append(URLHelper.encode(order));		
	

		return url.toString();
	}

public void download(final String url,
			final IHistoryDownloaderCallback callback) {

		mHistoryLoadPool.execute(new Runnable() {
			public void run() {
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, 15000);
				HttpClient httpClient = new DefaultHttpClient(params);
				Logger.v("HistoryDownloader > download history");
		
				HttpGet method = new HttpGet(url);
	
				try {
					HttpResponse response = httpClient.execute(method);
					BasicManagedEntity ise = (BasicManagedEntity) response.getEntity();
									
	                 // Both 401 and 403 skip parsing and are only logged; any other status is read
	                 // as a multipart body.
	                 if ((response.getStatusLine().getStatusCode() != 401)&&((response.getStatusLine().getStatusCode() != 403))) {

						SimpleMimeReader smr = new SimpleMimeReader(ise.getContent());
						
						while (smr.nextPart()) {						
						
							String headers = smr.getPartHeader();
								// Only the part header string is passed on, and the part body is
								// not read here; one callback fires per part.
								callback.historyLoaded(headers);

							Thread.yield();

						} // while					

					} else {
						Logger.e("HistoryDownloader > download Unathorized 401 / Not a member 403 response");
					}

					ise.releaseConnection();
				} catch (IOException ioe) {
					Logger.e("HistoryDownloader > download IO error during loading avatar");
				} catch (Exception e) {
					Logger.e("HistoryDownloader > download error: ", e);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
            
			} // run
		}); // new Runnable

	}


}
