/*
 * Streams a message's encoded audio chunks into one HTTP POST body, on a single background thread,
 * in the order uploadChunk queues them. Each chunk is written as a byte-swapped 16-bit length and
 * then its bytes. The first chunk with data opens the connection. The final chunk adds an optional
 * duration trailer, closes the stream and reads the response code. The connection, the stream and
 * the error flag are shared by all tasks, and after a write fails every later chunk is skipped
 * until clear() resets the flag.
 */
package ag.shape.groupvox.media_service.engines;

import ag.shape.groupvox.media_service.MediaConstants;
import ag.shape.groupvox.media_service.MediaServiceParams;
import ag.shape.groupvox.media_service.utils.ByteSwapper;
import ag.shape.groupvox.media_service.voice.silk.CodecException;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.NamedThreadFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadExecutor
{
    //******************************************************************************************************************
    // Local objects
    //******************************************************************************************************************
    private ExecutorService mUploadExecutor;
    /**
     * The lock is static, so opening the stream and writing to it are serialized across every
     * UploadExecutor instance, not only within one.
     */
    private static final Object mOpenStreamLockObj = new Object();
    private HttpURLConnection mConnection;
    private DataOutputStream mUploadStream;
    private MediaServiceParams mParams;
    private IStorageService mStorage;
    /**
     * Volatile because the upload thread sets it while uploadChunk reads it on the caller's
     * thread.
     */
    private volatile boolean mWasUploadError = false;
    /**
     * Holds the ids of messages whose final chunk has already been queued; clear() does not empty
     * it.
     */
    private List<String> mFinalizedMessages;

    public UploadExecutor()
    {
        // A single thread runs the tasks one at a time in the order they were submitted, so chunks
        // reach the stream in queue order.
        mUploadExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("mediaUploader"));
        mFinalizedMessages = new ArrayList<String>();
    }

    //******************************************************************************************************************
    // Public methods
    //******************************************************************************************************************
    public void init(IStorageService storage, MediaServiceParams mediaServiceParams) throws CodecException
    {
        mStorage = storage;
        mParams = mediaServiceParams;
    }

    public void clear()
    {
        // Resets only the error flag, so a message that was finalized earlier still ignores any
        // new chunks.
        mWasUploadError = false;
    }

    public void uploadChunk(ByteBuffer encodedData, Message message, boolean isChunkFinal, long mediaDuration, MediaEngineBase mediaEngine)
    {
        // Drops the chunk if an earlier write failed or this message's final chunk was already
        // queued; indexOf compares ids with equals.
        if (mWasUploadError || mFinalizedMessages.indexOf(message.getId()) >= 0)
            return;

        UploadTask uploadTask = new UploadTask();
        uploadTask.encodedData = encodedData;
        uploadTask.message = message;
        uploadTask.isFinal = isChunkFinal;
        uploadTask.duration = mediaDuration;
        uploadTask.engine = mediaEngine;

        mUploadExecutor.execute(uploadTask);

        // The id is recorded after execute, so the final chunk itself is still uploaded and only
        // later chunks are dropped.
        if (isChunkFinal)
            mFinalizedMessages.add(message.getId());
    }

    //******************************************************************************************************************
    // Private classes
    //******************************************************************************************************************
    private class UploadTask implements Runnable
    {
        public Message message;
        public ByteBuffer encodedData;
        public boolean isFinal;
        public MediaEngineBase engine;
        public long duration;

        @Override
        public void run()
        {
            // Chunks queued before a write failed are dropped too, so they open no new upload.
            if (mWasUploadError)
                return;

            try
            {
                synchronized (mOpenStreamLockObj)
                {
                    // A null chunk writes nothing, but a final null chunk still closes an open
                    // stream in the finally block.
                    if (encodedData != null)
                    {
                        // The connection opens lazily on the first chunk with data and stays open
                        // across tasks until the final chunk or an error.
                        if (mUploadStream == null)
                        {
                            mConnection = HTTPHelper.createHTTPPostConnection(mParams, message);
                            mUploadStream = new DataOutputStream(mConnection.getOutputStream());
                            Logger.d("UploadExecutor > upload stream opened");
                        }

                        // The length is taken from limit and the position is reset to 0, so the
                        // whole buffer is sent from its start; for example, a limit of 60 sends 60
                        // bytes whatever the current position is.
                        int dataLength = encodedData.limit();

                        ((Buffer) encodedData).position(0);
                        byte[] data2Send = new byte[dataLength];
                        encodedData.get(data2Send, 0, dataLength);
                        // writeShort writes big-endian, so the swap sends the length
                        // little-endian: 60 (0x003C) goes out as the bytes 3C 00. The cast keeps
                        // only the low 16 bits.
                        short size = ByteSwapper.swap((short) dataLength);

                        mUploadStream.writeShort(size);
                        mUploadStream.write(data2Send, 0, dataLength);
                        Logger.v("UploadExecutor > upload chunk write: " + dataLength + " bytes");
                    }
                }
            }
            catch (IOException e)
            {
                Logger.e("UploadExecutor > run stream write error: ", e);
                mWasUploadError = true;
                engine.fireUploadError();
                // A broken stream on a non-final chunk is closed here. On a final chunk it is left
                // open for the finally block, which still tries to finish the upload.
                if (!isFinal && mUploadStream != null)
                {
                    try
                    {
                        mUploadStream.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                    mUploadStream = null;
                    mConnection.disconnect();
                }
            }
            finally
            {
                // Runs after both a successful write and a failed one, so a final chunk always
                // finishes any stream that is still open.
                if (isFinal && mUploadStream != null)
                {
                    Logger.d("UploadExecutor > run final chunk");
                    try
                    {
                        // The trailer is a delimiter short followed by the duration as an int,
                        // both little-endian, and it is written only when the duration is
                        // positive.
                        if (duration > 0)
                        {
                            Logger.v("UploadExecutor > writing metadata");
                            mUploadStream.writeShort(ByteSwapper.swap((short) MediaConstants.METADATA_DELIMETER));
                            mUploadStream.writeInt(ByteSwapper.swap((int)duration));
                        }

                        Logger.v("UploadExecutor > closing the stream");
                        mUploadStream.flush();
                        mUploadStream.close();
                        mUploadStream = null;
                        Logger.d("UploadExecutor > closed");

                        // Called only after the body is closed, because getResponseCode waits for
                        // the server's reply.
                        handleResponseCode();

                        mConnection.disconnect();
                    }
                    catch (IOException e2)
                    {
                        // A close failure fires the error callback and drops the connection. No
                        // error flag is set.
                        Logger.e("UploadExecutor > run file close error", e2);
                        mUploadStream = null;
                        mConnection.disconnect();
                        engine.fireUploadError();
                    }
                }
            }
        }

        /**
         * A 200 response marks the message as sent, both in memory and in storage, and fires the
         * uploaded callback. Any other code fires the upload error. An IOException from
         * getResponseCode goes to the caller's catch block.
         */
        private void handleResponseCode() throws IOException
        {
            int response = mConnection.getResponseCode();
            Logger.v("UploadExecutor > response code: " + response);
            if (response == HttpURLConnection.HTTP_OK)
            {
                message.setSendStatus(true);
                mStorage.setMessageSendStatus(message.getId());
                engine.fireRecordUploaded();
            }
            else
            {
                engine.fireUploadError();
            }

        }

    } // end of class UploadTask
}
