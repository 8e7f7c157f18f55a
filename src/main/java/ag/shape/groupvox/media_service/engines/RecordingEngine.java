/*
 * Records microphone audio, resamples and encodes it, and passes each encoded chunk to a file
 * store and an uploader. It also re-uploads stored recordings. The recorder thread reads sample
 * blocks from AudioRecord and queues them for resampling. Resampled data goes into a
 * RecordingBuffer, whose callback queues chunks for encoding, and each encoded chunk is then
 * stored and uploaded. Every stage has one thread, so order is kept. mCurrentMessage and
 * mRecordDuration are read when an encode task is queued. Call init first, then
 * prepareForRecording, then startRecording. stopRecording releases the recorder, which ends the
 * read loop and sends the final chunk.
 */
package ag.shape.groupvox.media_service.engines;

import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.core.exceptions.ExceptionsHandlingRunnable;
import ag.shape.groupvox.media_service.MediaConstants;
import ag.shape.groupvox.media_service.MediaServiceParams;
import ag.shape.groupvox.media_service.engines.buffer.IRecordingBufferCallback;
import ag.shape.groupvox.media_service.engines.buffer.RecordingBuffer;
import ag.shape.groupvox.media_service.utils.ByteSwapper;
import ag.shape.groupvox.media_service.utils.Converter;
import ag.shape.groupvox.media_service.voice.AudioEffectsEngine;
import ag.shape.groupvox.media_service.voice.resampler.LibResample4jHelper;
import ag.shape.groupvox.media_service.voice.silk.CodecException;
import ag.shape.groupvox.media_service.voice.silk.SILKEncoder;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.NamedThreadFactory;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RecordingEngine extends MediaEngineBase {
	/**
	 * AudioTrack's minimum buffer size at the source rate, multiplied by five. It sizes both the
	 * AudioRecord and the RecordingBuffer.
	 */
	private int mAudioRecordBufferSize = AudioTrack.getMinBufferSize(MediaConstants.SOURCE_SAMPLE_RATE,
			AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 5;

	private AudioRecord mAudioRecord;
	/**
	 * Counts recorders created but not yet released. It is only used in log lines.
	 */
	private final AtomicInteger mOpenedAudioRecordsCnt = new AtomicInteger(0);

	private final LibResample4jHelper mResampler = new LibResample4jHelper(
			MediaConstants.SOURCE_SAMPLE_RATE, MediaConstants.TARGET_SAMPLE_RATE);
	private final SILKEncoder mEncoder = new SILKEncoder();

	private IStorageService mStorage;

	private final UploadExecutor mUploadEngine = new UploadExecutor();
	private final FileStoreExecutor mFileStoreEngine = new FileStoreExecutor();

	/**
	 * Each stage uses one thread, so tasks run in submission order. Resampled chunks reach the
	 * buffer in read order, and encoded chunks reach storage and upload in the same order. The
	 * encoder and recorder tasks set their own thread priorities.
	 */
	private final ExecutorService mResampleExecutor = Executors
			.newSingleThreadScheduledExecutor(new NamedThreadFactory(
					"resampler"));
	private final ExecutorService mEncodingExecutor = Executors
			.newSingleThreadScheduledExecutor(new NamedThreadFactory("encoder"));
	private final ExecutorService mRecordingExecutor = Executors
			.newSingleThreadScheduledExecutor(new NamedThreadFactory(
					"recorder"));

	private Message mCurrentMessage;
	private long mRecordDuration;

	/**
	 * The callback runs wherever the buffer emits data. Each non-null chunk adds PACKET_SIZE_MS,
	 * so n chunks give a duration of n × PACKET_SIZE_MS.
	 */
	private RecordingBuffer mBuffer = new RecordingBuffer(
			mAudioRecordBufferSize, 480, new IRecordingBufferCallback() {
				@Override
				public void onDataChunk(short[] data, boolean isFinal) {
					// A null chunk is the end marker. It adds no time but is still passed on with
					// its isFinal flag.
					if (data != null) {
						mRecordDuration += MediaConstants.PACKET_SIZE_MS;
					}
					submitEncodeTask(data, isFinal);
				}
			});

	/**
	 * mEncoder.init can throw before the upload and file-store engines are set up.
	 */
	public void init(IStorageService storage, MediaServiceParams params)
			throws CodecException {
		this.mStorage = storage;

		mEncoder.init();

		mUploadEngine.init(storage, params);
		mFileStoreEngine.init(storage);
	}

	/**
	 * Synchronized with startRecording. It waits for any running recording to stop before creating
	 * a new recorder.
	 */
	public synchronized boolean prepareForRecording() {
		waitForPreviousRecording();
		if (!createAudioRecord()) {
			fireRecordingError();
			return false;
		} else {
			return true;
		}
	}

	public synchronized void startRecording(Message message) {
		// Let the previous recording's queued chunks pass through under its own message.
		drainExecutor(mRecordingExecutor);
		drainExecutor(mResampleExecutor);
		mCurrentMessage = message;
		mRecordDuration = 0;

		// The uploader is cleared before the new message's chunks can reach it.
		mUploadEngine.clear();

		// This needs the initialized recorder that prepareForRecording created. Otherwise the
		// recording error fires and nothing starts.
		waitForPreviousRecording();
		if (mAudioRecord == null
				|| mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			fireRecordingError();
			return;
		}

		mAudioRecord.startRecording();

		ExceptionsHandlingRunnable runnable = new ExceptionsHandlingRunnable(
				new Runnable() {

					@Override
					public void run() {
						// Maximum priority so the reads keep up with the microphone.
						Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
						try {
							mBuffer.clear();
							boolean closed = false;
							// closed reflects only the last read. If that read was empty, a null
							// final chunk is already queued and no second one is sent.
							while (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
								closed = process(false);
							}
							// Otherwise one more read is queued as final. If that read is empty, a
							// null final chunk is queued instead.
							if (!closed) {
								process(true);
							}

						} catch (Exception e) {

							Logger.e("Recording error: ", e);

							fireRecordingError();
						}
					}

					// Returns true once an empty read has queued a null final chunk. It goes
					// through the resampler's queue, behind the chunks read before it.
					private boolean process(boolean isFinal) {
						short[] rawData = read();
						if (rawData.length == 0) {
							submitResamplingTask(null, true);
							isFinal = true;
						} else {
							submitResamplingTask(rawData, isFinal);
						}
						return isFinal;
					}

					private short[] read() {
						// A short read still returns the whole 1620-element array, with its unread
						// tail left as zeros. Only a read of zero samples gives an empty array.
						final int size = 1620;
						short[] rawData = new short[size];
						int readSum = readVoice(rawData, 0, size);
						if (readSum <= 0) {
							rawData = new short[0];
						}
						return rawData;
					}

					// Repeats reads until nSamples are filled or read returns zero or an error
					// code. For example, reads of 1000 and then 620 samples return 1620.
					private int readVoice(short data_ptr[], int offset, int nSamples) {
						int remain = nSamples;
						int read_sum = 0;
						int read;

						while (remain > 0) {
							read = mAudioRecord.read(data_ptr, offset,
									remain);
							if (read <= 0) {// nothing more to read
								break;
							}
							remain -= read;
							offset += read;
							read_sum += read;
						}
						return read_sum;

					}
				}, false);
		mRecordingExecutor.submit(runnable);
	}

	private void waitForPreviousRecording() {
		// Polls every 50 ms. An interrupt is logged and the wait goes on.
		while (isRecording()) {
			try {
				Logger.v("RecordingEngine > waitForPreviousRecording sleep 50");
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Logger.w(
						"interrupted while waiting for previous recording, strange",
						e);
			}
		}
	}

	public void stopRecording() {
		if (mAudioRecord != null
				&& mAudioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
			// Releasing the recorder takes it out of the recording state, which ends the loop in
			// startRecording.
			doSafeAudioRecordRelease();
		}
	}

	public boolean isRecording() {
		return mAudioRecord != null
				&& (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
	}

	public void releaseMedia() {
		// No state check here. Any failure, including a null recorder, is caught and only logged
		// in doSafeAudioRecordRelease.
		doSafeAudioRecordRelease();
	}

	/**
	 * Re-reads each message's stored file on a new thread. Each record is a byte-swapped 16-bit
	 * length and then that many bytes. A length equal to METADATA_DELIMETER starts the trailer,
	 * which holds a byte-swapped int duration. Messages without a file are skipped.
	 */
	public void upload(final List<Message> messages) {

		new Thread("voice-uploading") {
			private byte[] readFromStream(DataInputStream in, int size)
					throws IOException {
				// Loops until size bytes are read. An end of file mid-chunk throws EOFException,
				// which run treats as the end of the file.
				byte[] voiceData = new byte[size];
				int offset = 0;

				// Read in the data from the file
				while (size > 0) {
					int read = in.read(voiceData, offset, size);
					if (read == -1) {
						throw new EOFException();
					}

					size -= read;
					offset += read;
				}

				return voiceData;
			}

			@Override
			public void run() {
				mUploadEngine.clear();

				for (final Message msg : messages) {
					final File file = new File(PTTConstants.MEDIA_FILES_PATH,
							msg.getId());
					if (!file.exists()) {
						continue;
					}

					{
						DataInputStream dataInputStream = null;
						try {
							dataInputStream = new DataInputStream(
									new FileInputStream(file));

							// The loop ends only by exception. The upload marks the message as
							// sent on HTTP 200.
							while (true) {
								// Read the size of the encoded packet
								short swap = dataInputStream.readShort();
								// The mask makes the length unsigned: a swapped value of -1
								// becomes 65535.
								int size = ByteSwapper
										.swap(swap) & 0xFFFF;
								if (size == MediaConstants.METADATA_DELIMETER) {
									// Tail
									int duration = ByteSwapper.swap(dataInputStream
											.readInt());
									// The trailer is queued as the final chunk with no data.
									mUploadEngine.uploadChunk(null, msg,
											true, duration, RecordingEngine.this);
								} else {
									// Read in the encoded data
									byte[] encodedData = readFromStream(dataInputStream,
											size);
									mUploadEngine.uploadChunk(ByteBuffer.wrap(encodedData, 0,
											size), msg, false, 0, RecordingEngine.this);
								}

							}
						} catch (EOFException e) {
							// End of file: every chunk has been queued
						} catch (Exception exception) {
							// Other errors stop this file only. The loop moves on to the next
							// message.
							Logger.e("file read error", exception);
						} finally {
							if (dataInputStream != null) {
								try {
									dataInputStream.close();
								} catch (IOException e) {
									// Nothing
								}
							}
						}
					}

                    // The uploader is cleared after each file as well as before the first one.
                    mUploadEngine.clear();
                }
            }
        }.start();

    }

	/**
	 * An existing recorder is released first. The counter goes up only when the new one
	 * initializes, and audio effects are applied only on API 16 and later. A failed recorder stays
	 * in mAudioRecord.
	 */
	private boolean createAudioRecord() {
		if (mAudioRecord != null
				&& mAudioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
			doSafeAudioRecordRelease();
		}
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, MediaConstants.SOURCE_SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				mAudioRecordBufferSize);

		if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			Logger.e(
					"RecordingEngine > createAudioRecord, can't initialize AudioRecord, openedRecordsCnt: "
							+ mOpenedAudioRecordsCnt.get());

			return false;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			AudioEffectsEngine.applyAudioEffects(mAudioRecord
					.getAudioSessionId());
		}

		mOpenedAudioRecordsCnt.incrementAndGet();
		return true;
	}

	private void doSafeAudioRecordRelease() {
		try {
			Logger.v("RecordingEngine > releasing audio record, openedRecordsCnt: "
					+ mOpenedAudioRecordsCnt.get());
			// The counter is decremented only if release returns normally.
			mAudioRecord.release();
			mOpenedAudioRecordsCnt.decrementAndGet();
		} catch (Throwable e) {
			Logger.e(
					"Can't release audio record, openedRecordsCnt: "
							+ mOpenedAudioRecordsCnt.get(), e);
		}
	}

	/**
	 * The message and duration are copied when the task is queued, so a later startRecording
	 * cannot change them.
	 */
	private class EncodingTask implements Runnable {
		// Task data
		public short[] toEncode;
		public Message message;
		public boolean isFinal;
		public long duration;

		@Override
		public void run() {
			// Minimum priority so encoding yields to the recorder thread.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try {
				// Each chunk is written to the file store before it is queued for upload. A codec
				// failure stops the recording. A null chunk is the end marker and is passed on
				// as a null buffer. Both executors move the buffer's position on their own threads,
				// so the upload gets its own view of the bytes.
				ByteBuffer encodedData = toEncode == null ? null : mEncoder.encode(toEncode);

				mFileStoreEngine.storeChunk(encodedData,
						message, isFinal, duration, RecordingEngine.this);
				mUploadEngine.uploadChunk(encodedData == null ? null : encodedData.duplicate(),
						message, isFinal, duration, RecordingEngine.this);
			} catch (CodecException e) {
				// On a codec failure the chunk is neither stored nor uploaded, and the recording
				// stops.
				fireRecordingError();
				stopRecording();
			}
		}
	}

	/**
	 * Converts the samples to floats, resamples them and converts back to shorts. Putting them in
	 * the buffer may trigger onDataChunk on this thread.
	 */
	private class ResamplingTask implements Runnable {
		public short[] toResample;
		public boolean isFinal;

		@Override
		public void run() {
			if (toResample != null) {
				LibResample4jHelper.ResampledData resampledDataFloats = mResampler
						.resample(Converter.floatMe(toResample,
								toResample.length));
				short[] resampledData = Converter.shortMe(
						resampledDataFloats.data, resampledDataFloats.len);

				mBuffer.putData(resampledData, isFinal);
			} else {
				// The null end marker skips the resampler and buffer. Because it runs on this
				// thread, it is queued for encoding after the chunks emitted by earlier resampling
				// tasks.
				submitEncodeTask(null, isFinal);
			}
		}
	}

	private void submitEncodeTask(short[] toEncode, boolean isLastChunk) {
		EncodingTask task = new EncodingTask();
		task.toEncode = toEncode;
		task.message = mCurrentMessage;
		task.isFinal = isLastChunk;
		task.duration = mRecordDuration;

		// mCurrentMessage and mRecordDuration are read here, at queue time, not when encoding
		// runs.
		mEncodingExecutor.submit(new ExceptionsHandlingRunnable(task));
	}

	private void drainExecutor(ExecutorService executor) {
		try {
			// Submits a no-op and blocks on get(), so everything queued earlier on that executor
			// has finished. Failures are only logged.
			executor.submit(new Runnable() {
				@Override
				public void run() {
				}
			}).get();
		} catch (Exception e) {
			Logger.w("RecordingEngine > drainExecutor interrupted", e);
		}
	}

	private void submitResamplingTask(short[] toResample, boolean isLastChunk) {
		ResamplingTask task = new ResamplingTask();
		task.toResample = toResample;
		task.isFinal = isLastChunk;

		mResampleExecutor.submit(new ExceptionsHandlingRunnable(task));
	}

}
