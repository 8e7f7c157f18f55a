/*
 * Writes encoded recording chunks for a message into one file per message id, using a single
 * background thread. storeChunk queues one FileStoreTask per chunk. The single-thread executor
 * runs tasks in submission order, so chunks land in the file in the order they were passed. One
 * output stream is shared by all tasks: it is opened on the first chunk with data and closed when
 * the final chunk is handled. When that final chunk is handled, a metadata trailer is appended,
 * the duration is saved to storage and the engine's listeners are notified.
 */
package ag.shape.groupvox.base.media_service.engines;

import ag.shape.groupvox.base.core.PTTConstants;
import ag.shape.groupvox.base.core.exceptions.ExceptionsHandlingRunnable;
import ag.shape.groupvox.base.media_service.MediaConstants;
import ag.shape.groupvox.base.media_service.utils.ByteSwapper;
import ag.shape.groupvox.base.media_service.voice.silk.CodecException;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.storage_service.IStorageService;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.NamedThreadFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileStoreExecutor {

    /**
     * One worker thread means the shared mFileStream is only touched by tasks running one after
     * another.
     */
    private ExecutorService mFileStoreExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("fileStore"));
    private DataOutputStream mFileStream;
    private IStorageService mStorage;

    /**
     * Ids whose final chunk was already queued; storeChunk drops any later chunk for those ids.
     */
    private List<String> mFinalizedMessages = new ArrayList<String>();

    /**
     * Only stores the storage reference; it must be called before a final chunk is processed,
     * because that step calls updateMessageDuration on it.
     */
    public void init(IStorageService Storage) throws CodecException {

        mStorage = Storage;
    }

    /**
     * Called on the recording side's thread; the array is stored by reference in the task, not
     * copied, so it is read later when the task runs.
     */
    public void storeChunk(byte encodedData[], int size, Message msg, boolean isFinal, long duration, MediaEngineBase engine){

        if (mFinalizedMessages.indexOf(msg.getId()) == -1) {

            FileStoreTask task = new FileStoreTask();
            task.encodedData = encodedData;
            task.size = size;
            task.message = msg;
            task.isFinal = isFinal;
            task.duration = duration;
            task.engine = engine;

            mFileStoreExecutor.execute(new ExceptionsHandlingRunnable(task));

            if (isFinal) {
                mFinalizedMessages.add(msg.getId());
            }
        }
    }

    private class FileStoreTask implements Runnable{


        public byte encodedData[];
        public int size;
        public Message message;
        public boolean isFinal;
        public long duration;
        public MediaEngineBase engine;

        @Override
        public void run() {

            try {
                // A null data array writes nothing, but the finally block still finishes the file
                // if this chunk is final.
                if (encodedData != null) {

                    if (mFileStream == null) {
                        mFileStream = new DataOutputStream(createFile(message.getId()));
                    }
                    // Each record is a two-byte length passed through ByteSwapper, followed by
                    // that many data bytes; a size above 32767 wraps when cast, so 40000 becomes
                    // -25536.
                    short swapped = ByteSwapper.swap((short) size);

                    mFileStream.writeShort(swapped);
                    mFileStream.write(encodedData, 0, size);

                    Logger.v("file store chunk write: " + size + " bytes");
                }
            } catch (IOException ioe) {
                Logger.e("FileStoreExecutor > run stream write error: ", ioe);
                // On a write error, listeners hear of it on the fileStore thread, and a
                // RecordingEngine is also told to stop recording.
                engine.fireRecordingError();
                if (engine instanceof RecordingEngine){
                    RecordingEngine recordingEngine = (RecordingEngine) engine;
                    recordingEngine.stopRecording();
                }
            } finally {
                // If no chunk ever opened the stream, a final task writes no trailer and sends no
                // finished event.
                if (isFinal && mFileStream != null) {
                    Logger.d("FileStoreExecutor > run final chunk, writing metadata");
                    try {
                        mFileStream.writeShort(ByteSwapper.swap((short) MediaConstants.METADATA_DELIMETER));
                        // The trailer is the delimiter followed by the duration cast to int; the
                        // duration is also stored on the message and saved before listeners are
                        // told.
                        mFileStream.writeInt(ByteSwapper.swap((int) duration));

                        Logger.v("FileStoreExecutor > closing file stream");
                        mFileStream.close();
                        // Resetting to null lets the next message's first chunk open a new file.
                        mFileStream = null;

                        message.setDuration(duration);
                        mStorage.updateMessageDuration(message);

                        engine.fireRecordingFinished(duration);

                    } catch (IOException e) {
                        Logger.e("FileStoreExecutor > run file close error", e);
                        // Closing is retried here, and the reference is cleared in any case so the
                        // next recording starts a new file.
                        if (mFileStream != null) {
                            try {
                                mFileStream.close();
                            } catch (IOException closeError) {
                                Logger.e("FileStoreExecutor > run file close error", closeError);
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
     * createNewFile leaves an existing file in place, and the FileOutputStream then truncates it,
     * so a repeated message id overwrites the old content.
     */
    private FileOutputStream createFile(String msgId) throws IOException {
        Logger.v("FileStoreExecutor > createFile voice path: " + PTTConstants.MEDIA_FILES_PATH);

        createDirIfNeeded(PTTConstants.MEDIA_FILES_PATH);

        File f = new File(PTTConstants.MEDIA_FILES_PATH, msgId);

        f.createNewFile();
        Logger.d("FileStoreExecutor > createFile file created: " + f.getAbsolutePath());

        return new FileOutputStream(f);
    }




    private void createDirIfNeeded(String dirName) {
        File dir = new File(dirName);

        // A plain file occupying the directory path is deleted so mkdirs can create the directory
        // there.
        if (dir.exists() && !dir.isDirectory()) {
            //remove old files
            dir.delete();
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
