/*
 * Android service that owns one recording engine and one playing engine, gives clients a binder
 * that returns the service itself, and passes each IMediaService call to the matching engine.
 * Opening a session, sync or async, casts the parameters to MediaServiceParams, adds the optional
 * events callback to both engines, keeps the storage service, initialises both engines and
 * subscribes to connectivity changes; closing a session removes the callback again. When
 * connectivity goes from unavailable to available, a background thread reads unsent voice messages
 * from storage and hands them to the recording engine for upload. Destroy and the shutdown timer
 * both drop the storage reference and unsubscribe.
 */
package ag.shape.groupvox.media_service;

import ag.shape.groupvox.core.IConnectivityEvents;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.media_service.engines.PlayingEngine;
import ag.shape.groupvox.media_service.engines.RecordingEngine;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.service_base.IPTTBaseServiceEvents;
import ag.shape.groupvox.service_base.PTTBaseService;
import ag.shape.groupvox.service_base.PTTBaseServiceParameters;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.utils.Logger;

import android.content.Intent;
import android.os.IBinder;

import java.security.InvalidParameterException;
import java.util.List;

public class MediaService extends PTTBaseService implements IMediaService, IConnectivityEvents {

    // Binder given to clients all public interaction should be done only via binder service
    private final IBinder mBinder = new MediaServiceBinder(this);
    /**
     * Encoding audio stream engine
     */
    private final RecordingEngine mRecordingEngine = new RecordingEngine();

    /**
     * Playing voice messages engine
     */
    private final PlayingEngine mPlayingEngine = new PlayingEngine();
    /**
     * Set by doStartSession and cleared on destroy or shutdown timer; the upload thread copies it
     * into a local first, so a clear that lands mid-run cannot turn it null between the check and
     * its use.
     */
    private IStorageService mStorage;

    /**
     * Starts false, so the first connected notification after creation counts as a transition and
     * sends pending voice messages.
     */
    private boolean mConnectivityAvailable = false;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("MediaService > onStartCommand start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the base-class shutdown delay with the media-specific constant before the
        // service is used.
        mShutdownTimeout = PTTConstants.MEDIA_SHUTDOWN_DELAY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mStorage = null;
        // Unsubscribes so PTTApp no longer delivers connectivity changes to a destroyed service,
        // which could otherwise start upload threads.
        PTTApp.getInstance().removeConnectivityListener(this);
    }

    @Override
    protected void onShutdownTimer() {
        super.onShutdownTimer();
        // Same cleanup as onDestroy, run when the idle shutdown timer fires.
        mStorage = null;
        PTTApp.getInstance().removeConnectivityListener(this);
    }

    /* Functionality provided to clients of current service */

    @Override
    public IBinder onBind(Intent intent) {
        Logger.v("MediaService > onBind");
        return mBinder;
    }

    @Override
    public void openServiceSessionAsync(PTTBaseServiceParameters parameters) {
        super.openServiceSessionAsync(parameters);
        // The parameters must be a MediaServiceParams; any other subclass fails here with a
        // ClassCastException after the base class has already opened the session.
        doStartSession((MediaServiceParams) parameters);
    }

    @Override
    public void openServiceSessionSync(PTTBaseServiceParameters parameters) {
        super.openServiceSessionSync(parameters);
        doStartSession((MediaServiceParams) parameters);
    }

    /**
     * Binds callbacks from session parameters and prepares engines for usage
     *
     * @param params session params
     */
    private void doStartSession(MediaServiceParams params) {
        // A null callback is allowed, since the params constructor only requires storage; the
        // session then runs without event delivery.
        if (params.mediaCallback != null) {
            mRecordingEngine.addCallback(params.mediaCallback);
            mPlayingEngine.addCallback(params.mediaCallback);
        }
        mStorage = params.storage;
        // Init failures are only logged and the session still continues; if the recording engine
        // throws, the playing engine is never initialised.
        try {
            mRecordingEngine.init(params.storage, params);
            mPlayingEngine.init(params.storage, params);
        } catch (Throwable e) {
            Logger.e("MediaService init error", e);
        }

        // Registered on every session open, so connectivity-driven uploads start only after a
        // session has supplied storage.
        PTTApp.getInstance().addConnectivityListener(this);
    }

    @Override
    public void closeServiceSession(final IPTTBaseServiceEvents callback) {
        super.closeServiceSession(callback);

        // The callback must implement IMediaServiceEvents or the cast throws; a null callback
        // passes the cast and skips the removal.
        IMediaServiceEvents eventsHandler = (IMediaServiceEvents) callback;
        if (eventsHandler != null) {
            mRecordingEngine.removeCallback(eventsHandler);
            mPlayingEngine.removeCallback(eventsHandler);
        }
    }

    @Override
    public boolean prepareForRecording() {
        Logger.d("MediaService > prepareForRecording");
        return mRecordingEngine.prepareForRecording();
    }

    @Override
    public void startRecording(Message msg) {
        // Checked before logging because the log line calls msg.getId(); InvalidParameterException
        // is unchecked, so callers are not forced to catch it.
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
    public void startPlaying(final Message msg, int startOffsetMillis) {
        // Same null rule as startRecording; the offset is passed unchanged to the playing engine.
        if (msg == null) {
            throw new InvalidParameterException("msg is null");
        }

        Logger.d("MediaService > startPlaying messageId: " + msg.getId());
        mPlayingEngine.startPlaying(msg, startOffsetMillis);
    }

    @Override
    public void stopPlaying() {
        Logger.d("MediaService > stopPlaying");
        mPlayingEngine.stopPlaying();
    }

    @Override
    public boolean isPlaying() {
        boolean playing = mPlayingEngine.isPlaying();
        Logger.d("MediaService > isPlaying: " + playing);
        return playing;
    }

    @Override
    public boolean isRecording() {
        boolean recording = mRecordingEngine.isRecording();
        Logger.d("MediaService > isRecording: " + recording);
        return recording;
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        Logger.d(getClass().getSimpleName() + ".onConnectivityChanged(), connected: " + connected);
        boolean oldConnectivityState = mConnectivityAvailable;
        mConnectivityAvailable = connected;

        // Only a false-to-true change triggers a resend, so repeated "connected" notifications do
        // not start duplicate upload threads.
        if (oldConnectivityState == false && mConnectivityAvailable) {
            sendPendingVoiceMessages();
        }
    }

    private void sendPendingVoiceMessages() {
        // A new thread keeps the storage query and the upload off the thread that delivered the
        // connectivity callback.
        new Thread("sendPendingVoiceMessages") {
            @Override
            public void run() {
                final IStorageService storage = mStorage;
                if (storage != null) {
                    // The cutoff is 1000*60*60 = 3,600,000 ms before now; it is passed to
                    // getUnsendMessages together with the VOICE type.
                    final long anHourAgoMillis = System.currentTimeMillis() - 1000 * 60 * 60;
                    final List<Message> voiceMessages = storage.getUnsendMessages(MessageType.VOICE, anHourAgoMillis);
                    Logger.v("unsend void messages: " + voiceMessages.size());
                    mRecordingEngine.upload(voiceMessages);
                }
            }
        }.start();
    }
}
