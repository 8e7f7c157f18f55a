package ag.shape.groupvox.media_service.engines;

import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.media_service.MediaConstants;
import ag.shape.groupvox.media_service.MediaServiceParams;
import ag.shape.groupvox.media_service.utils.ByteSwapper;
import ag.shape.groupvox.media_service.voice.silk.CodecException;
import ag.shape.groupvox.media_service.voice.silk.SILKDecoder;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.NamedThreadFactory;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays voice messages. A message whose file is not stored yet is downloaded while it plays, so a
 * live message is heard as it arrives. The stream has the stored file's format: a little-endian
 * 16-bit length and a SILK packet per 20 ms, then 0xFFDD and a little-endian 32-bit duration.
 */
public class PlayingEngine extends MediaEngineBase {
    private final SILKDecoder mDecoder = new SILKDecoder();

    /**
     * One thread, so a new message starts only after the stopped one has let go of the decoder.
     */
    private final ExecutorService mPlayingExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("player"));

    private IStorageService mStorage;
    private MediaServiceParams mParams;

    private volatile PlayingTask mCurrentTask;

    public void init(IStorageService storage, MediaServiceParams params) throws CodecException {
        mStorage = storage;
        mParams = params;

        mDecoder.init();
    }

    public synchronized void startPlaying(Message msg, int startOffsetMillis) {
        stopPlaying();

        msg.setIsPlaying(true);
        msg.setPlayingProgress(0);

        mCurrentTask = new PlayingTask(msg, startOffsetMillis);
        mPlayingExecutor.execute(mCurrentTask);
    }

    public synchronized void stopPlaying() {
        if (mCurrentTask != null) {
            mCurrentTask.stop();
            mCurrentTask = null;
        }
    }

    public boolean isPlaying() {
        return mCurrentTask != null;
    }

    private class PlayingTask implements Runnable {
        private final Message mMessage;
        private final int mStartOffsetMillis;
        private volatile boolean mStopped;
        private AudioTrack mTrack;
        private HttpURLConnection mConnection;

        PlayingTask(Message message, int startOffsetMillis) {
            mMessage = message;
            mStartOffsetMillis = startOffsetMillis;
        }

        /**
         * Called from another thread: silences the track at once and breaks a blocked download.
         * The disconnect gets a thread of its own, since the JDK's HttpURLConnection waits for a
         * read in progress to end before it disconnects, and the caller may be the UI thread.
         */
        synchronized void stop() {
            mStopped = true;
            try {
                if (mTrack != null) {
                    mTrack.pause();
                    mTrack.flush();
                }
                final HttpURLConnection connection = mConnection;
                if (connection != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                connection.disconnect();
                            } catch (Exception e) {
                                Logger.w("PlayingEngine > disconnect error", e);
                            }
                        }
                    }, "playerDisconnect").start();
                }
            } catch (Exception e) {
                Logger.w("PlayingEngine > stop error", e);
            }
        }

        @Override
        public void run() {
            final File file = new File(PTTConstants.MEDIA_FILES_PATH, mMessage.getId());
            // A download goes to a temporary file, which gets the message's name only once complete.
            final File downloadFile = new File(PTTConstants.MEDIA_FILES_PATH, mMessage.getId() + ".part");
            final boolean download = !file.exists();

            DataInputStream in = null;
            DataOutputStream out = null;
            boolean failed = false;
            long totalBytes = file.length();

            try {
                if (mStopped) {
                    return;
                }
                Logger.d("PlayingEngine > play messageId: " + mMessage.getId() + ", download: " + download);

                mDecoder.init();

                if (download) {
                    HttpURLConnection connection = HTTPHelper.createHTTPGetConnection(mParams, mMessage);
                    synchronized (this) {
                        mConnection = connection;
                    }
                    if (mStopped) {
                        return;
                    }
                    in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
                    totalBytes = connection.getContentLength();
                    new File(PTTConstants.MEDIA_FILES_PATH).mkdirs();
                    out = new DataOutputStream(new FileOutputStream(downloadFile));
                } else {
                    in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                }

                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, MediaConstants.TARGET_SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        AudioTrack.getMinBufferSize(MediaConstants.TARGET_SAMPLE_RATE,
                                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2,
                        AudioTrack.MODE_STREAM);
                synchronized (this) {
                    mTrack = track;
                    if (mStopped) {
                        return;
                    }
                    track.play();
                }

                boolean complete = false;
                long duration = 0;
                long positionMillis = 0;
                long bytesRead = 0;
                int framesWritten = 0;
                while (!mStopped) {
                    short rawSize;
                    try {
                        rawSize = in.readShort();
                    } catch (EOFException e) {
                        // A stream whose duration was 0 ends without the tail.
                        complete = true;
                        break;
                    }

                    int size = ByteSwapper.swap(rawSize) & 0xFFFF;
                    if (size == MediaConstants.METADATA_DELIMETER) {
                        int rawDuration = in.readInt();
                        duration = ByteSwapper.swap(rawDuration);
                        if (out != null) {
                            out.writeShort(rawSize);
                            out.writeInt(rawDuration);
                        }
                        complete = true;
                        break;
                    }

                    byte[] packet = new byte[size];
                    in.readFully(packet);
                    bytesRead += 2 + size;
                    if (out != null) {
                        out.writeShort(rawSize);
                        out.write(packet);
                    }

                    // Packets before the start offset are decoded too, to keep the decoder's state.
                    SILKDecoder.DecoderResult decoded = mDecoder.decode(packet);
                    positionMillis += MediaConstants.PACKET_SIZE_MS;
                    if (positionMillis > mStartOffsetMillis && !mStopped) {
                        track.write(decoded.data, 0, decoded.len);
                        framesWritten += decoded.len;
                        updateProgress(positionMillis, bytesRead, totalBytes);
                    }
                }

                if (download && complete) {
                    out.close();
                    out = null;
                    downloadFile.renameTo(file);

                    if (duration > 0 && mMessage.getDuration() == 0) {
                        mMessage.setDuration(duration);
                        mStorage.updateMessageDuration(mMessage);
                    }
                    mMessage.setDownloadedStatus(true);
                    mStorage.setMessageDownloadedStatus(mMessage);
                    fireRecordDownloaded(mMessage.getDuration());
                }

                if (!mStopped) {
                    // In stream mode stop() still plays what was written; wait while the head moves.
                    track.stop();
                    int lastHead = -1;
                    int head;
                    while (!mStopped && (head = track.getPlaybackHeadPosition()) < framesWritten && head != lastHead) {
                        lastHead = head;
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                if (!mStopped) {
                    Logger.e("PlayingEngine > play error, messageId: " + mMessage.getId(), e);
                    failed = true;
                }
            } finally {
                closeQuietly(in, out);
                if (download) {
                    // Left only by an incomplete download, since a complete one was renamed.
                    downloadFile.delete();
                }
                synchronized (this) {
                    if (mTrack != null) {
                        mTrack.release();
                        mTrack = null;
                    }
                    if (mConnection != null) {
                        mConnection.disconnect();
                        mConnection = null;
                    }
                }

                finish();
                // A stop also ends in a finish: the screen counts on one for each playback it stops.
                if (failed) {
                    firePlayingError(mMessage);
                } else {
                    firePlayingFinished(mMessage);
                }
            }
        }

        /**
         * A message not yet downloaded has no duration until its tail arrives: then the share of
         * the stream read so far is the progress, when the stream's length is known.
         */
        private void updateProgress(long positionMillis, long bytesRead, long totalBytes) {
            long duration = mMessage.getDuration();
            long percent = duration > 0 ? positionMillis * 100 / duration
                    : totalBytes > 0 ? bytesRead * 100 / totalBytes : -1;
            if (percent >= 0) {
                int progress = (int) Math.min(100, percent);
                if (progress != mMessage.getPlayingProgress()) {
                    mMessage.setPlayingProgress(progress);
                    firePlayingProgress(mMessage);
                }
            }
        }

        private void finish() {
            synchronized (PlayingEngine.this) {
                if (mCurrentTask == this) {
                    mCurrentTask = null;
                }
                if (mCurrentTask == null || mCurrentTask.mMessage != mMessage) {
                    mMessage.setIsPlaying(false);
                    mMessage.setPlayingProgress(0);
                }
            }
        }

        private void closeQuietly(DataInputStream in, DataOutputStream out) {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                Logger.w("PlayingEngine > close error", e);
            }
        }
    }
}
