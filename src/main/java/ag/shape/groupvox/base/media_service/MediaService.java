/*
 * An Android service that sends recording work to a RecordingEngine and playback work to a
 * PlayingEngine, keeping both for the service's whole lifetime. A client binds, gets this object
 * through MediaServiceBinder and opens a session with MediaServiceParams. That session hands its
 * event callback to both engines and initializes them with the shared storage. Destroying the
 * service, or letting its shutdown timer fire, releases both engines and drops the storage
 * reference. After that, sendPendingMessages does nothing until a new session sets storage again.
 */
package ag.shape.groupvox.base.media_service;

import ag.shape.groupvox.base.media_service.engines.PlayingEngine;
import ag.shape.groupvox.base.media_service.engines.RecordingEngine;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageType;
import ag.shape.groupvox.base.service_base.IPTTBaseServiceEvents;
import ag.shape.groupvox.base.service_base.PTTBaseService;
import ag.shape.groupvox.base.service_base.PTTBaseServiceParameters;
import ag.shape.groupvox.base.storage_service.IStorageService;
import ag.shape.groupvox.base.utils.Logger;

import android.content.Intent;
import android.os.IBinder;

import java.security.InvalidParameterException;
import java.util.List;

public class MediaService extends PTTBaseService implements IMediaService {

    // Binder given to clients
    private final IBinder mBinder = new MediaServiceBinder(this);

    private final RecordingEngine mRecordingEngine = new RecordingEngine();

    private final PlayingEngine mPlayingEngine = new PlayingEngine();

    private IStorageService mStorage;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("MediaService > onStartCommand start id " + startId + ": " + intent);
        // START_STICKY asks Android to recreate the service if the process is killed, without
        // redelivering the intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 4 × 60 × 1000 = 240000 ms, so the base class's shutdown timer waits four minutes.
        mShutdownTimeout = 4 * 60 * 1000;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        doServiceCleanup();
    }

    @Override
    protected void onShutdownTimer() {
        super.onShutdownTimer();
        // The same cleanup as onDestroy runs here, so engines are released even if the service
        // object stays alive.
        doServiceCleanup();
    }

    /**
     * Clearing mStorage makes later sendPendingMessages calls skip work until doStartSession
     * assigns storage again.
     */
    private void doServiceCleanup(){
        mRecordingEngine.releaseMedia();

        mPlayingEngine.releaseMedia();
        mStorage = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.v("MediaService > onBind");

        return mBinder;
    }

    /* service binding section start */

    @Override
    public void openServiceSessionAsync(PTTBaseServiceParameters params) {
        super.openServiceSessionAsync(params);

        // The params must be a MediaServiceParams; any other subclass fails at this cast.
        doStartSession((MediaServiceParams)params);
    }

    @Override
    public void openServiceSessionSync(PTTBaseServiceParameters params) {
        super.openServiceSessionSync(params);

        doStartSession((MediaServiceParams)params);
    }

    /**
     * A null callback registers nothing, but the engines are still initialized with storage and
     * params.
     */
    private void doStartSession(MediaServiceParams params){
        if (params.mediaCallback != null) {
            mRecordingEngine.addCallback(params.mediaCallback);
            mPlayingEngine.addCallback(params.mediaCallback);
        }

        mStorage = params.storage;
        // Init failures in either engine are logged and swallowed, so the session counts as open
        // even if an engine could not start; if the recording engine throws, the playing engine is
        // not initialized.
        try {
            mRecordingEngine.init(params.storage, params);
            mPlayingEngine.init(params.storage, params);
        } catch(Throwable e){
            Logger.e("MediaService init error", e);
        }
    }

    @Override
    public void closeServiceSession(IPTTBaseServiceEvents callback) {
        super.closeServiceSession(callback);

        // The base callback type is cast to IMediaServiceEvents, the same type registered in
        // doStartSession, and removed from both engines.
        IMediaServiceEvents eventsHandler = (IMediaServiceEvents)callback;
        if (eventsHandler != null) {
            mRecordingEngine.removeCallback(eventsHandler);
            mPlayingEngine.removeCallback(eventsHandler);
        }
    }

    /* service binding section end */


    /* media functions section start */

    @Override
    public boolean prepareForRecording() {
        Logger.d("MediaService > prepareForRecording");


        return mRecordingEngine.prepareForRecording();
    }

    @Override
    public void startRecording(Message msg) {
        // A null message is rejected here before it reaches the engine or the log line that reads
        // its id.
        if (msg == null) {
            throw new InvalidParameterException("msg is null");
        }
        Logger.d("MediaService > startRecording messageId: " + msg.getId());

        mRecordingEngine.startRecording(msg);
    }

    @Override
    public void stopRecording() {
        mRecordingEngine.stopRecording();
    }

    @Override
    public void startPlaying(Message msg, int startPosition) {

        if (msg == null) {
            throw new InvalidParameterException("msg is null");
        }

        Logger.d("MediaService > startPlaying messageId: " + msg.getId());

        mPlayingEngine.startPlaying(msg, startPosition);
    }

    @Override
    public void stopPlaying() {
        Logger.d("MediaService > stopPlaying");

        mPlayingEngine.stopPlaying();
    }

    @Override
    public Message getCurrentlyPlayingMessage() {
        Logger.d("MediaService > getCurrentlyPlayingMessage()");

        return mPlayingEngine.getCurrentlyPlayingMessage();
    }

    @Override
    public boolean isPlaying() {
        boolean res = mPlayingEngine.isPlaying();
        Logger.d("MediaService > isPlaying: " + res);
        return res;

    }

    @Override
    public boolean isRecording() {
        boolean res = mRecordingEngine.isRecording();
        Logger.d("MediaService > isRecording: " + res);
        return res;
    }


    @Override
    public void sendPendingMessages() {
        // Runs on a new thread each call, so the storage query and upload never block the caller.
        new Thread("sendPendingVoiceMessages") {
            @Override
            public void run() {
                // Reading the field once into a local keeps a cleanup that sets it to null between
                // the check and the query from causing a NullPointerException.
                IStorageService storage = mStorage;
                if (storage != null) {
                    // The cutoff is now minus 60 × 60000 = 3600000 ms, one hour back; all matching
                    // voice messages go to the recording engine in one upload call.
                    List<Message> unsendVoiceMessages = storage.getUnsendMessages(MessageType.VOICE, System.currentTimeMillis() - 60 * 60000L);
                    Logger.d("send pending voice messages: " + unsendVoiceMessages.size());
                    mRecordingEngine.upload(unsendVoiceMessages);
                }
            }
        }.start();

    }
}
