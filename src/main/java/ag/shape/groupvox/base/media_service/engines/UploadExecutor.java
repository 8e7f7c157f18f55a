/*
 * Streams one message's encoded audio chunks to an HTTP POST upload on a single background thread.
 * uploadChunk queues an UploadTask unless an earlier write failed or that message's final chunk
 * was already queued. Tasks run in queue order: the first chunk with data opens the connection,
 * and each chunk is written as a byte-swapped 16-bit length followed by its bytes. The final task
 * adds a duration trailer, closes the request body, reads the response code and reports success or
 * failure through the engine. The tasks share the error flag, connection and stream, and clear()
 * resets the flag before a new upload.
 */
package ag.shape.groupvox.base.media_service.engines;

import ag.shape.groupvox.base.core.exceptions.ExceptionsHandlingRunnable;
import ag.shape.groupvox.base.media_service.MediaServiceParams;
import ag.shape.groupvox.base.media_service.utils.ByteSwapper;
import ag.shape.groupvox.base.media_service.voice.silk.CodecException;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.storage_service.IStorageService;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.NamedThreadFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadExecutor {

	private MediaServiceParams mParams;
	/**
	 * Static lock shared by every instance, held while the stream is opened and a chunk is
	 * written.
	 */
	private static final Object mOpenStreamLockObj = new Object();

	/**
	 * Volatile because the upload thread sets it and the caller's thread reads it in uploadChunk.
	 * Once it is true, every chunk is dropped until clear() runs.
	 */
	private volatile boolean mWasUploadError = false;

	/**
	 * One thread, so chunks reach the single open stream in the order they were queued.
	 */
	private ExecutorService mUploadExecutor = Executors
			.newSingleThreadScheduledExecutor(new NamedThreadFactory(
					"mediaUploader"));

	private IStorageService mStorage;

	private HttpURLConnection mConnection;

	private DataOutputStream mUploadStream;
	/**
	 * IDs of messages whose final chunk has been queued. Entries are only ever added, so any later
	 * chunk for such an ID is ignored.
	 */
	private List<String> mFinalizedMessages = new ArrayList<String>();

	public void init(IStorageService storage, MediaServiceParams params)
			throws CodecException {
		this.mStorage = storage;
		this.mParams = params;
	}

	/**
	 * Resets only the error flag. The finalized IDs and any open connection stay as they are.
	 */
	public void clear() {
		mWasUploadError = false;
	}

	/**
	 * Close errors are swallowed. Nulling the stream makes the next chunk with data open a fresh
	 * connection.
	 */
	private void closeUploadConnection() {
		if (mUploadStream != null) {
			try {
				mUploadStream.close();
			} catch (IOException ignored) {
			}
			mUploadStream = null;
		}
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}
	}

	public void uploadChunk(byte[] encodedData, int size, Message message,
			boolean isFinal, long duration, MediaEngineBase engine) {
		if (mWasUploadError) {
			return;
		}

		// skip messages whose final chunk has already been queued
		if (mFinalizedMessages.indexOf(message.getId()) != -1) {
			return;
		}

		UploadTask task = new UploadTask();
		task.encodedData = encodedData;
		task.size = size;
		task.message = message;
		task.isFinal = isFinal;
		task.duration = duration;
		task.engine = engine;

		mUploadExecutor
				.execute(new ExceptionsHandlingRunnable(task, false));

		// The ID is recorded after queueing, so this final chunk still runs and any later chunk
		// for the message is skipped.
		if (isFinal) {
			mFinalizedMessages.add(message.getId());
		}
	}

	private class UploadTask implements Runnable {
		// Task data
		public byte[] encodedData;
		public int size;
		public Message message;
		public boolean isFinal;
		public long duration;
		public MediaEngineBase engine;

		@Override
		public void run() {
			// Chunks queued before a write failed are dropped too, so they open no new upload.
			if (mWasUploadError) {
				return;
			}
			try {
				synchronized (mOpenStreamLockObj) {
					// A null buffer writes nothing, so a final task without data only finishes the
					// upload.
					if (encodedData != null) {
						if (mUploadStream == null) {
							mConnection = HTTPHelper.createHTTPPostConnection(
									mParams, message);
							mUploadStream = new DataOutputStream(
									mConnection.getOutputStream());

							Logger.d("UploadExecutor > upload stream opened");
						}

						// The cast keeps only the low 16 bits, so a size above 65535 would not fit
						// the length field.
						short sizeLE = ByteSwapper.swap((short) size);

						mUploadStream.writeShort(sizeLE);
						mUploadStream.write(encodedData, 0, size);

						Logger.v("UploadExecutor > upload chunk write: "
								+ (size) + " bytes");
					}
				}
			} catch (IOException e) {
				// Setting the flag makes queued and later chunks return early instead of opening a
				// new connection.
				Logger.e("UploadExecutor > run stream write error: ", e);
				mWasUploadError = true;
				closeUploadConnection();
				engine.fireUploadError();
			} finally {
				// Close stream on final package
				if (isFinal && mUploadStream != null) {
					// This runs even after a write error, but closeUploadConnection has nulled the
					// stream by then, so the error is reported only once.
					Logger.d("UploadExecutor > run final chunk");
					try {
						// write metadata
						if (duration > 0) {
							// The trailer is the 0xFFDD marker and then the duration, both
							// byte-swapped. It is skipped when duration is zero or negative.
							Logger.v("UploadExecutor > writing metadata");
							mUploadStream.writeShort(ByteSwapper
									.swap((short) 0xFFDD));
							// The cast to int truncates a long duration.
							mUploadStream.writeInt(ByteSwapper
									.swap((int) duration));
						}

						Logger.v("UploadExecutor > closing the stream");
						mUploadStream.flush();
						mUploadStream.close();
						mUploadStream = null;

						Logger.d("UploadExecutor > closed");

						// Called after the body is closed, so it waits for the server's reply.
						int responseCode = mConnection.getResponseCode();

						if (responseCode == HttpURLConnection.HTTP_OK) {
							Logger.v("UploadExecutor > response code: "
									+ responseCode);

							// The message is marked as sent both on the object and in storage,
							// only on HTTP 200.
							message.setSendStatus(true);
							mStorage.setMessageSendStatus(message.getId());

							engine.fireRecordUploaded();
						} else {
							Logger.w("UploadExecutor > response code: "
									+ responseCode);

							engine.fireUploadError();
						}

						// mConnection is not nulled, but the null stream makes the next chunk open
						// a new connection.
						mConnection.disconnect();

					} catch (IOException e) {
						Logger.e("UploadExecutor > close error", e);
						// This failure does not set the error flag, so later messages still
						// upload.
						closeUploadConnection();
						engine.fireUploadError();
					}
				}
			}
		}
	}

}
