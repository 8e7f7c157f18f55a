/*
 * Drives voice messages end to end through the real screens. The chats list is opened after
 * sign-in and the conversation by a tap on its row; recording and playing go through the
 * push-to-talk button, the volume key and the rows' play buttons. Before each test a new gate
 * starts, the second client logs in and creates the chat ag_1 with the app's user, and the
 * microphone and media-player hooks are installed; close removes them. Results are checked in the
 * status lines the second client receives, in HTTP downloads, in the app's SQLite database and in
 * the samples the speaker shadow kept. The static helpers that build, split and decode files in
 * the voice format are shared with VoiceFormatTest.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import gate.GateServer;

import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.media_service.IMediaService;
import ag.shape.groupvox.media_service.voice.silk.SILKDecoder;
import ag.shape.groupvox.media_service.voice.silk.SILKEncoder;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageDirection;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.ConversationActivity;
import ag.shape.groupvox.visual.base.PTTBaseActivity;
import ag.shape.groupvox.visual.components.AutoScrollListView;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The voice jobs from the program's start: Alice (the app) records and plays voice messages in a
 * chat with Bob, a second client of the gate stand-in, which takes uploads and serves downloads on
 * its HTTP side. Robolectric's audio shadows are the microphone (a 440 Hz tone, read at the pace a
 * real one gives it) and the speaker, which keeps what it is given and takes it as fast as it plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.Speaker.class)
public class VoiceTest {

    /**
     * Base of the gate's HTTP media paths; upload and download are appended to it.
     */
    private static final String MEDIA = "http://ptt.gate.example/media/";

    private final AndroidHost host = new AndroidHost();
    private final File users = new File(System.getProperty("groupvox.gate.users"));
    /**
     * Every media player the app creates, in creation order; synchronized since the create
     * listener may run off the test thread.
     */
    private final List<ShadowMediaPlayer> cues = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
    /**
     * Every recorder the app opens, so its sample rate and channels can be checked.
     */
    private final List<AudioRecord> microphones = new ArrayList<AudioRecord>();
    private GateServer gate;
    private GateClient bob;

    @Before
    public void start() throws IOException {
        gate = GateServer.start(users);
        bob = GateClient.login("100002");
        // The chat exists before the app starts, so the chats list shows one row.
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_1) ids(100001)");
        final Microphone microphone = new Microphone();
        // One microphone serves every recorder, so its sample count carries the tone's phase
        // across recordings.
        ShadowAudioRecord.setSourceProvider(record -> {
            microphones.add(record);
            return microphone;
        });
        // Every media source reports 300 ms and no preparation delay; tests idle the main looper
        // for those 300 ms so a cue can end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> cues.add(shadow));
        Speaker.played.clear();
    }

    @After
    public void close() throws IOException, ReflectiveOperationException {
        // The host closes before the client and the gate it talks to; clearing the source keeps
        // this microphone out of later tests.
        host.close();
        bob.close();
        gate.stop();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void pushToTalkRecordsAfterItsCueAndStreamsTheMessageToTheGate() throws Exception {
        // Recording cue on, volume key off.
        final ConversationActivity conv = openConversation(openChats(true, false));
        final IMediaService media = media(conv);
        View talk = conv.findViewById(R.id.btnPushToTalk);

        touch(talk, MotionEvent.ACTION_DOWN);
        // With the cue on, the panel shows at once but no message exists until the cue's sound has
        // ended.
        awaitCue(R.raw.voice_marker_recording_started);
        assertEquals(View.VISIBLE, conv.findViewById(R.id.pnlRecording).getVisibility());
        assertTrue("recording waits for the cue to end", voiceMessages(conv).isEmpty());
        // Moves the main looper on by the 300 ms every cue lasts, so its end can start the
        // recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        host.waitFor("the recording", 15000, () -> media.isRecording() && voiceMessages(conv).size() == 1);
        // The microphone is opened at 44100 Hz mono, while the decoded packets are checked at
        // 24000 Hz below.
        assertEquals(44100, microphones.get(0).getSampleRate());
        assertEquals(AudioFormat.CHANNEL_IN_MONO, microphones.get(0).getChannelConfiguration());
        final Message sent = voiceMessages(conv).get(0);
        // The start status reaches the other client while the button is still held.
        awaitVoice(sent, "start");
        assertTrue("the upload streams while recording", media.isRecording());
        // The check below allows 600 to 3000 ms for this message.
        host.pause(500);
        touch(talk, MotionEvent.ACTION_UP);
        assertFalse(media.isRecording());
        assertEquals(View.GONE, conv.findViewById(R.id.pnlRecording).getVisibility());

        awaitVoice(sent, "complete");
        host.waitFor("HTTP 200 to mark it sent", 15000, sent::isSend);
        long duration = sent.getDuration();
        assertTrue("duration " + duration, duration >= 600 && duration <= 3000);
        assertEquals(View.VISIBLE, row(conv, sent).findViewById(R.id.message_duration).getVisibility());
        // Both columns come back as strings and are joined, so a sent 640 ms message reads "1
        // 640".
        host.waitFor("the stored message", 15000, () -> ("1 " + duration)
                .equals(stored(sent.getId(), "isSend") + " " + stored(sent.getId(), "duration")));

        byte[] file = Files.readAllBytes(new File(PTTConstants.MEDIA_FILES_PATH, sent.getId()).toPath());
        // The gate's copy must match the app's own file byte for byte.
        assertArrayEquals("the gate keeps what the app stored", file, download(sent.getId()));
        List<byte[]> packets = packets(file);
        // Each packet is 20 ms, so 640 ms make 32 packets.
        assertEquals(duration / 20, packets.size());
        // The duration is the low two bytes of the tail's four-byte field, found 4 and 3 bytes
        // from the end, low first.
        assertEquals(duration, (file[file.length - 4] & 0xFF) | (file[file.length - 3] & 0xFF) << 8);
        assertEquals(440, frequency(decode(packets), 24000), 10);

        // A touch that a parent view takes over is cancelled, and that ends the recording too.
        final int cuesBefore = cues.size();
        // The second press waits for any new cue, not a given one, and then the same 300 ms.
        touch(talk, MotionEvent.ACTION_DOWN);
        host.waitFor("the cue", 15000, () -> cues.size() > cuesBefore);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        host.waitFor("the second recording", 15000, () -> media.isRecording() && voiceMessages(conv).size() == 2);
        touch(talk, MotionEvent.ACTION_CANCEL);
        assertFalse(media.isRecording());
    }

    @Test
    public void volumeDownTalksWhenSetAndAPressShorterThanTheStartDelayRecordsNothing() throws Exception {
        // No cue; the volume key talks.
        final ConversationActivity conv = openConversation(openChats(false, true));
        int files = mediaFiles();
        // With the setting on, the key down is consumed and dispatch returns true.
        assertTrue(conv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // Held 200 ms and watched for 600 ms after release: shorter than the start delay, so no
        // message, no recording and no new media file may appear.
        host.pause(200);
        conv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        host.pause(600);
        assertTrue(voiceMessages(conv).isEmpty());
        assertFalse(media(conv).isRecording());
        assertEquals(files, mediaFiles());

        // This time the key stays down until a message appears and 400 ms more.
        conv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        host.waitFor("the recording after the start delay", 15000, () -> voiceMessages(conv).size() == 1);
        host.pause(400);
        conv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        awaitVoice(voiceMessages(conv).get(0), "complete");
        assertTrue("no cue when its setting is off", cues.isEmpty());

        // With the setting off, onKeyDown leaves the key to its default handling and returns
        // false.
        AndroidHost.settingsOf(conv).setBooleanProperty(BooleanSettingKeys.USE_VOLUME_DOWN_AS_PTT_BUTTON, false);
        assertFalse(conv.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    /**
     * The limit is a java.util.Timer task scheduled 60000 ms after the recording starts: the test
     * runs that task (the anonymous TimerTask of ConversationActivity.doStartRecording) as the
     * timer would, instead of waiting a minute.
     */
    @Test
    public void theLengthLimitStopsTheRecordingAndPlaysItsCue() throws Exception {
        // Cue off, so recording starts without waiting for a sound.
        final ConversationActivity conv = openConversation(openChats(false, false));
        final IMediaService media = media(conv);
        View talk = conv.findViewById(R.id.btnPushToTalk);
        touch(talk, MotionEvent.ACTION_DOWN);
        host.waitFor("the recording", 15000, () -> media.isRecording() && voiceMessages(conv).size() == 1);
        host.pause(300);

        // A new instance of the limit task, run at once on the test thread.
        lengthLimitTask(conv).run();
        host.waitFor("the recording to stop", 15000, () -> !media.isRecording());
        // The toast is the limit string formatted with 60, the limit in seconds.
        assertEquals(conv.getString(R.string.voice_message_length_limit_reached, 60), ShadowToast.getTextOfLatestToast());
        awaitCue(R.raw.voice_marker_msg_length_limit_reached);
        assertEquals(View.GONE, conv.findViewById(R.id.pnlRecording).getVisibility());
        // The button shows its idle text again.
        assertEquals(conv.getString(R.string.push_to_talk_button_text), ((Button) talk).getText().toString());
        awaitVoice(voiceMessages(conv).get(0), "complete");

        // The task of a released recording does nothing.
        int cuesBefore = cues.size();
        // Run after the recording has been released; the count of cues must not change within 200
        // ms.
        lengthLimitTask(conv).run();
        host.pause(200);
        assertEquals(cuesBefore, cues.size());
    }

    @Test
    public void receivedVoicePlaysWithProgressGoesOnToTheNextAndStops() throws Exception {
        ChatsActivity chats = openChats(true, false);
        final IStorageService storage = host.storage();
        // Three uploads by the second client, each sent without pauses: 25 frames (500 ms), 10
        // frames cut off 300 bytes early, and 25 frames.
        upload("a_v1", voiceFile(25), 0);
        uploadBroken("a_v2", voiceFile(10));
        upload("a_v3", voiceFile(25), 0);
        // Waits until the last upload's message is stored.
        host.waitFor("the voice messages", 10000, () -> storage.isMessageExist("a_v3"));

        final ConversationActivity conv = openConversation(chats);
        final List<Message> voice = voiceMessages(conv);
        assertEquals(3, voice.size());
        final Message first = voice.get(0);
        // Before playing the duration is hidden; after it, it shows 0:01.
        assertEquals(View.GONE, row(conv, first).findViewById(R.id.message_duration).getVisibility());

        // One tap on the first message: the app goes on from each message to the next, skipping
        // the broken one.
        row(conv, first).findViewById(R.id.btnPlayPause).performClick();
        assertTrue(first.isPlaying());
        final List<Integer> progress = new ArrayList<Integer>();
        // The first row's progress bar is sampled on each poll until the third message plays.
        host.waitFor("the next one after the broken one", 15000, () -> {
            progress.add(((SeekBar) row(conv, first).findViewById(R.id.message_progress)).getProgress());
            return voice.get(2).isPlaying();
        });
        // At least one sample lies strictly between 0 and 100.
        assertTrue("progress " + progress, progress.stream().anyMatch(p -> p > 0 && p < 100));
        host.waitFor("the last one to end", 15000, () -> !voice.get(2).isPlaying());
        assertEquals(24000, Speaker.sampleRate);
        assertEquals(440, frequency(played(), 24000), 10);
        // 50 * 480 is the two 25-frame messages, at 480 samples a frame.
        assertTrue(Speaker.played.size() >= 50 * 480);
        // The broken one is logged as a play error, is not marked downloaded, and leaves no file.
        assertTrue(ShadowLog.getLogsForTag("GroupVox").stream().anyMatch(log -> log.msg.contains("play error, messageId: a_v2")));
        assertTrue(first.isDownloaded() && voice.get(2).isDownloaded() && !voice.get(1).isDownloaded());
        assertFalse(new File(PTTConstants.MEDIA_FILES_PATH, "a_v2").exists());
        TextView duration = (TextView) row(conv, first).findViewById(R.id.message_duration);
        assertEquals(View.VISIBLE, duration.getVisibility());
        assertEquals("0:01", duration.getText().toString());

        // Played again from its file, and stopped with its button: nothing plays after it.
        row(conv, first).findViewById(R.id.btnPlayPause).performClick();
        host.waitFor("the replay", 15000, () -> first.getPlayingProgress() > 0);
        row(conv, first).findViewById(R.id.btnPlayPause).performClick();
        host.waitFor("the stop", 15000, () -> !media(conv).isPlaying());
        // After the stop, at most one more frame of 480 samples may reach the speaker.
        int playedAtStop = Speaker.played.size();
        host.pause(400);
        assertFalse(first.isPlaying() || voice.get(1).isPlaying() || voice.get(2).isPlaying());
        assertTrue(Speaker.played.size() - playedAtStop <= 480);
        assertEquals(conv.getString(R.string.push_to_talk_button_text),
                ((Button) conv.findViewById(R.id.btnPushToTalk)).getText().toString());

        // One that comes in while the chat is open plays after its cue, while it is being uploaded.
        final byte[] live = voiceFile(40);
        // A 40-frame upload on its own thread, pausing 20 ms after each 482-byte piece, so it is
        // still running while the message plays.
        Thread talking = new Thread(() -> upload("a_v4", live, 20));
        talking.start();
        host.waitFor("the live message", 15000, () -> voiceMessages(conv).size() == 4);
        final Message fourth = voiceMessages(conv).get(3);
        assertTrue(fourth.isLive());
        awaitCue(R.raw.voice_marker_live_message_received);
        // Lets the 300 ms of the live-message cue pass on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        host.waitFor("the live message to play", 15000, fourth::isPlaying);
        // The upload thread is still alive, so playing began before the upload ended.
        assertTrue("played while uploading", talking.isAlive());
        host.waitFor("the live message to end", 15000, () -> !fourth.isPlaying());
        // Once played, the local file holds every uploaded byte.
        assertArrayEquals(live, Files.readAllBytes(new File(PTTConstants.MEDIA_FILES_PATH, "a_v4").toPath()));
    }

    @Test
    public void unsentVoiceGoesOutWhenTheNetworkReturnsIfYoungerThanAnHour() throws Exception {
        // Adds an outgoing message dated 7200000 ms (two hours) back, with a copy of the same
        // audio file.
        final Message unsent = recordWithTheGateDown();
        File file = new File(PTTConstants.MEDIA_FILES_PATH, unsent.getId());
        IStorageService storage = host.storage();
        storage.addMessage(new Message("a_old", storage.getMyself(), "", "ag_1", System.currentTimeMillis() - 7200000,
                MessageType.VOICE, MessageDirection.OUTGOING));
        Files.copy(file.toPath(), new File(PTTConstants.MEDIA_FILES_PATH, "a_old").toPath());

        // The gate is back (without the chats it had), and Bob makes the chat again.
        gate = GateServer.start(users);
        bob.close();
        bob = GateClient.login("100002");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_1) ids(100001)");
        bob.await(line -> line.startsWith("Chat action(join)"), 15000);
        // With the network back, the app is expected to resend the unsent message but not the
        // two-hour-old one, whose download then fails with FileNotFoundException.
        host.setNetwork(true);
        awaitVoice(unsent, "complete");
        host.waitFor("the message to be sent", 15000, () -> "1".equals(stored(unsent.getId(), "isSend")));
        assertArrayEquals(Files.readAllBytes(file.toPath()), download(unsent.getId()));
        assertThrows(FileNotFoundException.class, () -> download("a_old"));
    }

    /** Only HTTP 200 marks a voice message sent: a resend that a gate without the chat refuses leaves it unsent. */
    @Test
    public void aResendTheGateRefusesLeavesTheMessageUnsent() throws Exception {
        Message unsent = recordWithTheGateDown();
        // The new gate's chat is not created again, so it refuses the resend, seen as a 403 in the
        // verbose log enabled next.
        gate = GateServer.start(users);
        Logger.enableVerboseLog(true);
        host.setNetwork(true);
        host.waitFor("the refused resend", 15000, () -> ShadowLog.getLogsForTag("GroupVox").stream()
                .anyMatch(log -> log.msg.equals("UploadExecutor > response code: 403")));
        host.pause(300);
        // Still unsent: isSend is 0 and the message is among the unsent voice messages of the last
        // hour, 3600000 ms.
        assertEquals("0", stored(unsent.getId(), "isSend"));
        assertEquals(1, host.storage().getUnsendMessages(MessageType.VOICE, System.currentTimeMillis() - 3600000).size());
    }

    /** Alice records a message while the network and the gate are down: it is stored, not sent. */
    private Message recordWithTheGateDown() {
        // The chat is opened while gate and network are up; both go down before the press.
        final ConversationActivity conv = openConversation(openChats(false, false));
        final IMediaService media = media(conv);
        gate.stop();
        host.setNetwork(false);
        View talk = conv.findViewById(R.id.btnPushToTalk);
        touch(talk, MotionEvent.ACTION_DOWN);
        host.waitFor("the recording", 15000, () -> media.isRecording() && voiceMessages(conv).size() == 1);
        host.pause(400);
        touch(talk, MotionEvent.ACTION_UP);
        final Message unsent = voiceMessages(conv).get(0);
        // A duration above zero shows the file was closed; after 300 ms more, the message must
        // still be unsent.
        host.waitFor("the stored file", 15000, () -> unsent.getDuration() > 0);
        host.pause(300);
        assertFalse(unsent.isSend());
        return unsent;
    }

    /** Bob's gate client gets the voice message's status. */
    private void awaitVoice(Message message, String status) {
        // The predicate holds only for a Msg line with this id, the voice type and the given
        // status, such as start or complete.
        bob.await(line -> line.startsWith("Msg ") && line.contains("msgId(" + message.getId() + ")")
                && line.contains("msgType(voice)") && line.contains("extOpts(status=" + status + ")"), 15000);
    }

    /** Opens the chats list as Alice, signed in, past the intro, with the voice settings given. */
    private ChatsActivity openChats(boolean recordingCue, boolean volumeDownTalks) {
        ISettings settings = host.signIn("100001", "Alice Smith");
        // The intro flag is set so the chats screen does not send the user to the intro.
        settings.setBooleanProperty(BooleanSettingKeys.WHAT_IS_GROUPVOX_ALREADY_SHOWN, true);
        settings.setBooleanProperty(BooleanSettingKeys.RECORDING_SOUND_ENABLED, recordingCue);
        settings.setBooleanProperty(BooleanSettingKeys.USE_VOLUME_DOWN_AS_PTT_BUTTON, volumeDownTalks);
        final ChatsActivity chats = host.start(ChatsActivity.class);
        final ListView list = (ListView) chats.findViewById(R.id.lstChats);
        // The one chat made in start must be in the list before it is tapped.
        host.waitFor("the chat", 15000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        return chats;
    }

    /** Opens the chat with a tap on its row and waits for the screen's media service. */
    private ConversationActivity openConversation(ChatsActivity chats) {
        ListView list = (ListView) chats.findViewById(R.id.lstChats);
        // performItemClick needs a view for the row, so one is made from the adapter for position
        // 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        final ConversationActivity conv = (ConversationActivity) host.startNext();
        // The service field is polled until it is set.
        host.waitFor("the media service", 10000, () -> media(conv) != null);
        return conv;
    }

    private static IMediaService media(PTTBaseActivity activity) {
        // Read by reflection from the field mBoundMediaService declared in PTTBaseActivity.
        return AndroidHost.field(PTTBaseActivity.class, activity, "mBoundMediaService");
    }

    /** A new instance of the task that ConversationActivity.doStartRecording schedules for the limit. */
    private static TimerTask lengthLimitTask(ConversationActivity conv) throws ReflectiveOperationException {
        // Anonymous classes of ConversationActivity are named $1, $2 and on; numbers 1 to 49 are
        // tried, gaps skipped, and the first TimerTask declared in doStartRecording is taken.
        for (int i = 1; i < 50; i++) {
            Class<?> cls;
            try {
                cls = Class.forName(ConversationActivity.class.getName() + "$" + i);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (TimerTask.class.isAssignableFrom(cls) && cls.getEnclosingMethod() != null
                    && cls.getEnclosingMethod().getName().equals("doStartRecording")) {
                // An anonymous class in an instance method takes its enclosing instance as the
                // constructor argument; if it also captured locals, this constructor would not be
                // found.
                Constructor<?> constructor = cls.getDeclaredConstructor(ConversationActivity.class);
                constructor.setAccessible(true);
                return (TimerTask) constructor.newInstance(conv);
            }
        }
        throw new AssertionError("no length limit task");
    }

    private static ListView messageList(ConversationActivity conv) {
        // The adapter sits on the inner list that AutoScrollListView returns.
        return ((AutoScrollListView) conv.findViewById(R.id.lstConversations)).getRefreshableView();
    }

    private static List<Message> voiceMessages(ConversationActivity conv) {
        ListAdapter adapter = messageList(conv).getAdapter();
        List<Message> voice = new ArrayList<Message>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only Message items of voice type are kept, in adapter order.
            if (item instanceof Message && ((Message) item).getType() == MessageType.VOICE) {
                voice.add((Message) item);
            }
        }
        return voice;
    }

    /** The row the list shows for the message, as its adapter makes it now. */
    private static View row(ConversationActivity conv, Message message) {
        ListView list = messageList(conv);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compared by identity, so only the Message object the adapter holds finds its row.
            if (adapter.getItem(i) == message) {
                // A new row view on each call, so it shows the message's state at that moment.
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no row for " + message.getId());
    }

    private static int mediaFiles() {
        String[] files = new File(PTTConstants.MEDIA_FILES_PATH).list();
        // list returns null when the directory does not exist, which counts as no files.
        return files == null ? 0 : files.length;
    }

    /** A column of the app's stored message, read from its database. */
    private static String stored(String msgId, String column) {
        File path = RuntimeEnvironment.getApplication().getDatabasePath("groupvox.db");
        // The id is bound as an argument, while the column name is spliced into the text; callers
        // pass isSend or duration. Null when no row has the id.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT " + column + " FROM Messages WHERE id = ?", new String[] {msgId})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** A tone at the rate, count samples of it from sample from on. */
    static short[] tone(int hz, int count, int rate, long from) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            // Amplitude 8000; the phase uses from + i, so calls whose from moves on by count
            // continue one wave.
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (from + i) / rate));
        }
        return samples;
    }

    /** The tone's frequency, from its rising zero crossings. */
    static double frequency(short[] samples, int rate) {
        int crossings = 0;
        for (int i = 1; i < samples.length; i++) {
            if (samples[i - 1] < 0 && samples[i] >= 0) {
                crossings++;
            }
        }
        // Rising crossings per sample times the rate: a 440 Hz tone has about 440 of them in 24000
        // samples at 24000 Hz.
        return crossings * (double) rate / samples.length;
    }

    /** A voice message in the client's format: 20 ms packets of the tone from the codec, then the duration. */
    static byte[] voiceFile(int frames) throws Exception {
        SILKEncoder encoder = new SILKEncoder();
        encoder.init();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            ByteBuffer packet = encoder.encode(tone(440, 480, 24000, i * 480L));
            // The packet's byte length as two bytes, low first.
            bytes.write(new byte[] {(byte) packet.limit(), (byte) (packet.limit() >> 8)});
            bytes.write(packet.array(), 0, packet.limit());
        }
        // 20 ms a frame, 480 samples at 24000 Hz: 25 frames give 500.
        int duration = frames * 20;
        // The tail: 0xFFDD low first, then the duration as four bytes low first, of which the top
        // two are zero.
        bytes.write(new byte[] {(byte) 0xDD, (byte) 0xFF, (byte) duration, (byte) (duration >> 8), 0, 0});
        return bytes.toByteArray();
    }

    static List<byte[]> packets(byte[] file) {
        List<byte[]> packets = new ArrayList<byte[]>();
        int pos = 0;
        int size;
        // The prefix at pos, low byte first; 0xFFDD is the tail and ends the loop.
        while ((size = (file[pos] & 0xFF) | (file[pos + 1] & 0xFF) << 8) != 0xFFDD) {
            byte[] packet = new byte[size];
            System.arraycopy(file, pos + 2, packet, 0, size);
            packets.add(packet);
            pos += 2 + size;
        }
        // The tail is six bytes, so the last packet must end six bytes before the file does.
        assertEquals("the tail ends the file", file.length, pos + 6);
        return packets;
    }

    static short[] decode(List<byte[]> packets) throws Exception {
        SILKDecoder decoder = new SILKDecoder();
        decoder.init();
        short[] all = new short[0];
        for (byte[] packet : packets) {
            // One decoder is reused for all packets, in order.
            SILKDecoder.DecoderResult result = decoder.decode(packet);
            all = Arrays.copyOf(all, all.length + result.len);
            System.arraycopy(result.data, 0, all, all.length - result.len, result.len);
        }
        return all;
    }

    /** What the speaker was given so far. */
    static short[] played() {
        // Locked on the list, which the speaker shadow appends to under the same lock.
        synchronized (Speaker.played) {
            short[] all = new short[Speaker.played.size()];
            for (int i = 0; i < all.length; i++) {
                all[i] = Speaker.played.get(i);
            }
            return all;
        }
    }

    /** Uploads a voice message as Bob, with the headers the app's upload sends, chunked, 20 ms of it each pause. */
    private static void upload(String msgId, byte[] body, long pause) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(MEDIA + "upload").openConnection();
            // Chunked with the default chunk size, so the body goes out as it is written instead
            // of being buffered whole.
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User", "100002");
            connection.setRequestProperty("Token", "token-100002");
            connection.setRequestProperty("Chat", "ag_1");
            connection.setRequestProperty("Message", msgId);
            try (OutputStream out = connection.getOutputStream()) {
                // Pieces of 482 bytes, each flushed and followed by pause ms; the last may be
                // shorter.
                for (int pos = 0; pos < body.length; pos += 482) {
                    out.write(body, pos, Math.min(482, body.length - pos));
                    out.flush();
                    sleep(pause);
                }
            }
            // Only a 200 answer passes; I/O errors are rethrown unchecked so the helper can run in
            // a thread's lambda.
            assertEquals(200, connection.getResponseCode());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An upload by Bob whose connection drops in the middle of a packet. */
    private static void uploadBroken(String msgId, byte[] body) throws IOException {
        // A raw socket lets the body stop before its declared Content-Length.
        try (Socket socket = new Socket("ptt.gate.example", 80)) {
            OutputStream out = socket.getOutputStream();
            out.write(("POST /media/upload HTTP/1.1\r\nHost: ptt.gate.example\r\nUser: 100002\r\nChat: ag_1\r\nMessage: "
                    + msgId + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("US-ASCII"));
            // 300 bytes short; the socket stays open 200 ms and then closes.
            out.write(body, 0, body.length - 300);
            out.flush();
            sleep(200);
        }
    }

    /** Downloads a voice message as Bob, with the headers the app's download sends. */
    private static byte[] download(String msgId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(MEDIA + "download").openConnection();
        connection.setRequestProperty("User", "100002");
        connection.setRequestProperty("Chat", "ag_1");
        connection.setRequestProperty("Message", msgId);
        // A range from byte 0 asks for the whole file.
        connection.setRequestProperty("Range", "bytes=0-");
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // One pointer at (1, 1), no meta state, with down and event time both now.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to its pool once dispatched.
        event.recycle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** A microphone hearing the tone, giving samples at the pace a real one does. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Samples given so far, the phase of the next piece of tone.
         */
        private long mSamples;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            System.arraycopy(tone(440, size, 44100, mSamples), 0, data, offset, size);
            mSamples += size;
            // 4410 samples sleep 100 ms at 44100 Hz.
            sleep(size * 1000L / 44100);
            return size;
        }
    }

    /** The speaker: keeps the 16-bit samples written to it, taking them at the pace it plays them. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Static, shared by every track and emptied before each test.
         */
        static final List<Short> played = new ArrayList<Short>();
        /**
         * Volatile, as the playing thread writes it and the test thread reads it.
         */
        static volatile int sampleRate;

        @RealObject
        private AudioTrack mTrack;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Read on every write, so it is the rate of the latest track written to.
            sampleRate = mTrack.getSampleRate();
            synchronized (played) {
                for (int i = 0; i < size; i++) {
                    played.add(data[offset + i]);
                }
            }
            // 480 samples at 24000 Hz sleep 20 ms.
            sleep(size * 1000L / sampleRate);
            return size;
        }
    }

    /** A cue's player is made on the thread that plays it, and gets its sound just after. */
    private void awaitCue(int sound) {
        // Only the latest cue counts: an earlier one with the same sound does not satisfy the
        // wait.
        host.waitFor("cue " + sound, 15000, () -> !cues.isEmpty() && cues.get(cues.size() - 1).getSourceResId() == sound);
    }
}
