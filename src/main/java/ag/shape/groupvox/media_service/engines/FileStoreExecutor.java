/*
 * Writes encoded audio chunks for a message to a file named after its id, on one background
 * thread. storeChunk queues a task for each chunk unless that message's final chunk was already
 * queued, and marking the final chunk makes later chunks for the id drop silently. Each task opens
 * the file lazily and writes a 2-byte little-endian length followed by the chunk bytes. The final
 * task appends a delimiter and the duration, closes the stream, saves the duration to storage and
 * tells the engine recording finished. Because there is one shared stream field, only one message
 * file is open at a time, and the single-thread queue keeps the chunks in order.
 */
package ag.shape.groupvox.media_service.engines;

import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.media_service.MediaConstants;
import ag.shape.groupvox.media_service.utils.ByteSwapper;
import ag.shape.groupvox.media_service.voice.silk.CodecException;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.NamedThreadFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileStoreExecutor {
    /**
     * A single worker runs tasks in submission order, which the length-prefixed file layout relies
     * on.
     */
    private ExecutorService mFileStoreExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("fileStore"));
    /**
     * Null means no file is open; the first chunk of a message opens it and the final chunk closes
     * it and resets it to null.
     */
    private DataOutputStream mFileStream;
    /**
     * Static, so the stream lock is shared by every FileStoreExecutor instance in the process.
     */
    private static final Object mOpenStreamLockObj = new Object();
    private IStorageService mStorage;


    /**
     * Ids of messages whose final chunk has been queued; storeChunk reads and writes it on the
     * caller's thread, not in the tasks.
     */
    private List<String> mFinalizedMessages = new ArrayList<String>();


    /**
     * Must be called before a final chunk is processed, because finalisation calls
     * mStorage.updateMessageDuration.
     */
    public void init(IStorageService storageService) throws CodecException {
        mStorage = storageService;
    }

    public void storeChunk(ByteBuffer data, Message message, boolean isFinal, long durationMillis, MediaEngineBase engine) {
        if (mFinalizedMessages.indexOf(message.getId()) == -1) {
            FileStoreTask mFileStoreTask = new FileStoreTask();
            mFileStoreTask.encodedData = data;
            mFileStoreTask.message = message;
            mFileStoreTask.isFinal = isFinal;
            mFileStoreTask.duration = durationMillis;
            mFileStoreTask.engine = engine;
            mFileStoreExecutor.execute(mFileStoreTask);
            // The id is marked only after the final task has been queued, so the final chunk
            // itself is written and only later calls are ignored.
            if (isFinal) {
                mFinalizedMessages.add(message.getId());
            }
        }
    }

    private class FileStoreTask implements Runnable {
        public ByteBuffer encodedData;
        public Message message;
        public boolean isFinal;
        public long duration;
        public MediaEngineBase engine;

        public FileStoreTask() {
        }

        @Override
        public void run() {
            try {
                synchronized (mOpenStreamLockObj) {
                    // A task with null data writes nothing, but the finally block still finalises
                    // the file when isFinal is set.
                    if (encodedData != null) {
                        if (mFileStream == null) {
                            // The file takes its name from the message of the first chunk written
                            // while no stream is open.
                            mFileStream = new DataOutputStream(createFile(message.getId()));
                        }
                        // The size comes from limit and the position is reset to 0, so the whole
                        // buffer from its start is copied whatever position the caller left it at.
                        int dataSize = encodedData.limit();
                        encodedData.position(0);
                        byte[] dst = new byte[dataSize];
                        encodedData.get(dst, 0, dataSize);

                        // the chunk size is stored on disk in little-endian byte order
                        // big -> little
                        short sizeToWriteOnDisk = ByteSwapper.swap((short) dataSize);

                        // DataOutputStream writes big-endian, so the pre-swapped value comes out
                        // little-endian; a 40-byte chunk is stored as bytes 0x28 0x00 followed by
                        // the 40 data bytes.
                        mFileStream.writeShort(sizeToWriteOnDisk);
                        mFileStream.write(dst, 0, dataSize);
                        Logger.v("file store chunk write: " + dataSize + " bytes");
                    }
                }
            } catch (IOException e) {
                // On a write error, listeners are told, and a recording engine is also stopped so
                // no further chunks are produced.
                Logger.e("FileStoreExecutor > run stream write error: ", e);
                engine.fireRecordingError();
                if (engine instanceof RecordingEngine) {
                    RecordingEngine recordingEngine = (RecordingEngine) engine;
                    recordingEngine.stopRecording();
                }
            } finally {
                // In finally, so the trailer is still written after a failed chunk write, as long
                // as a stream was opened.
                if (isFinal && mFileStream != null) {
                    Logger.d("FileStoreExecutor > run final chunk, writing metadata");
                    try {
                        // metadata
                        mFileStream.writeShort(ByteSwapper.swap((short) MediaConstants.METADATA_DELIMETER));
                        // The trailer is the 2-byte delimiter and then the duration as a 4-byte
                        // little-endian int, written after the last length-prefixed chunk.
                        mFileStream.writeInt(ByteSwapper.swap((int) duration));

                        Logger.v("FileStoreExecutor > closing file stream");
                        mFileStream.close();
                        // Reset so that the next message's first chunk opens a new file.
                        mFileStream = null;
                        //update message duration in model
                        message.setDuration(duration);
                        mStorage.updateMessageDuration(message);

                        engine.fireRecordingFinished(duration);
                    } catch (IOException e) {
                        Logger.e("FileStoreExecutor > run file close error", e);
                        // On a trailer or close failure, the stream is closed quietly and reset,
                        // so the next message starts a fresh file, and listeners get a recording
                        // error instead of finished.
                        if (mFileStream != null) {
                            try {
                                mFileStream.close();
                            } catch (IOException ignored) {
                            }
                            mFileStream = null;
                        }
                        engine.fireRecordingError();
                    }

                }
            }
        }
    }

    /**
     * Any existing file with that name is truncated by FileOutputStream; the result of
     * createNewFile is not checked.
     */
    private FileOutputStream createFile(String fileName) throws IOException {
        Logger.v("FileStoreExecutor > createFile voice path: " + PTTConstants.MEDIA_FILES_PATH);
        createDirIfNeeded(PTTConstants.MEDIA_FILES_PATH);
        File sampleFile = new File(PTTConstants.MEDIA_FILES_PATH, fileName);
        sampleFile.createNewFile();
        Logger.d("FileStoreExecutor > createFile file created: " + sampleFile.getAbsolutePath());
        return new FileOutputStream(sampleFile);
    }

    private void createDirIfNeeded(final String folderName) {
        File f = new File(folderName);

        // A plain file sitting at the directory path is deleted so that mkdirs can create the
        // directory there.
        if (f.exists() && !f.isDirectory()) {
            f.delete();
        }

        if (!f.exists()) {
            f.mkdirs();
        }
    }
}
