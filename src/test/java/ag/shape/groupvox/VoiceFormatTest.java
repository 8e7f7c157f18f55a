/*
 * Tests the voice pieces directly, without any activity. It covers the byte and sample helpers, a
 * message written chunk by chunk by the file store and read back by the playing engine, and a stop
 * of a message whose download is still open. One listener turns each media callback into a string
 * in a synchronized list, so tests compare events and their order. The speaker shadow shared with
 * VoiceTest keeps what is played.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gate.GateServer;

import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.media_service.IMediaServiceEvents;
import ag.shape.groupvox.media_service.MediaServiceParams;
import ag.shape.groupvox.media_service.engines.FileStoreExecutor;
import ag.shape.groupvox.media_service.engines.PlayingEngine;
import ag.shape.groupvox.media_service.engines.RecordingEngine;
import ag.shape.groupvox.media_service.engines.buffer.RecordingBuffer;
import ag.shape.groupvox.media_service.utils.ByteSwapper;
import ag.shape.groupvox.media_service.utils.Converter;
import ag.shape.groupvox.media_service.voice.resampler.LibResample4jHelper;
import ag.shape.groupvox.media_service.voice.silk.SILKEncoder;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.storage_service.IStorageService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the voice jobs rest on: the byte order of the stored and sent format, the 20 ms
 * chunking of recorded samples, the rate conversion, and the file that FileStoreExecutor writes
 * and PlayingEngine reads, or downloads while it is still being uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.Speaker.class)
public class VoiceFormatTest {

    private final AndroidHost host = new AndroidHost();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final IMediaServiceEvents listener = new IMediaServiceEvents() {
        public void onPlayingFinished(Message msg) { events.add("finished"); }
        public void onPlayingProgress(Message msg) { events.add("progress " + msg.getPlayingProgress()); }
        public void onPlayingError(Message msg) { events.add("error"); }
        public void onRecordingFinished(long durationMillis) { events.add("recorded " + durationMillis); }
        public void onRecordingError() { events.add("recording error"); }
        public void onUploadError() { events.add("upload error"); }
        public void onRecordDownloaded(long durationMillis) { events.add("downloaded " + durationMillis); }
        public void onRecordUploaded() { events.add("uploaded"); }
    };

    @Before
    public void clearSpeaker() {
        // The speaker's list is static and survives from test to test, so it is emptied first.
        VoiceTest.Speaker.played.clear();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void byteSwapperWritesLittleEndianThroughABigEndianStream() throws Exception {
        // swap reverses the byte order: 300 is 0x012C and becomes 0x2C01, and a value with its top
        // bit set, 0xFFDD, becomes 0xDDFF.
        assertEquals((short) 0x2C01, ByteSwapper.swap((short) 0x012C));
        assertEquals((short) 0xDDFF, ByteSwapper.swap((short) 0xFFDD));
        assertEquals((short) 0xFF80, ByteSwapper.swap((short) 0x80FF));
        assertEquals(0x78563412, ByteSwapper.swap(0x12345678));
        assertEquals(0x0201FF80, ByteSwapper.swap(0x80FF0102));
        assertEquals(0x80FF0102, ByteSwapper.swap(ByteSwapper.swap(0x80FF0102)));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // DataOutputStream writes big-endian, so a swapped value comes out low byte first: 300 as
        // 2C 01, and 60000 (0x0000EA60) as 60 EA 00 00.
        out.writeShort(ByteSwapper.swap((short) 300));
        out.writeInt(ByteSwapper.swap(60000));
        assertArrayEquals(new byte[] {0x2C, 0x01, 0x60, (byte) 0xEA, 0x00, 0x00}, bytes.toByteArray());
    }

    @Test
    public void recordingBufferHandsOutWholeChunksInOrderAndKeepsTheRest() {
        final List<short[]> chunks = new ArrayList<short[]>();
        final List<Boolean> finals = new ArrayList<Boolean>();
        // Chunks of 480 samples; each handed-out chunk and its final flag are collected in order.
        RecordingBuffer buffer = new RecordingBuffer(2000, 480, (data, isFinal) -> {
            chunks.add(data);
            finals.add(isFinal);
        });

        // 1000 samples give two whole chunks, samples 0 to 959, and the other 40 are kept.
        buffer.putData(ramp(0, 1000), false);
        assertEquals(2, chunks.size());
        assertArrayEquals(ramp(0, 480), chunks.get(0));
        assertArrayEquals(ramp(480, 480), chunks.get(1));
        // The 40 kept plus 440 new make exactly 480: one chunk, flagged final like this put.
        buffer.putData(ramp(1000, 440), true);
        assertEquals(3, chunks.size());
        assertArrayEquals("the 40 kept samples come first", ramp(960, 480), chunks.get(2));
        assertEquals(Arrays.asList(false, false, true), finals);

        // With the final flag, 1000 samples still give only two chunks, the second flagged final;
        // the 40 over are not padded into a third.
        buffer.putData(ramp(0, 1000), true);
        assertEquals(Arrays.asList(false, false, true, false, true), finals);
        buffer.clear();
        buffer.putData(ramp(5000, 480), false);
        assertArrayEquals("clear drops the kept samples", ramp(5000, 480), chunks.get(5));
    }

    @Test
    public void theResamplerTurns44100HzInto24000HzAndKeepsTheTone() {
        // The tone's phase runs on across blocks through the from argument, so the input is one
        // continuous wave fed in pieces.
        LibResample4jHelper resampler = new LibResample4jHelper(44100f, 24000f);
        short[] out = new short[0];
        // 27 blocks of 1620 samples are 43740 samples, just under a second at 44100 Hz.
        for (int block = 0; block < 27; block++) {
            short[] in = VoiceTest.tone(1000, 1620, 44100, block * 1620L);
            LibResample4jHelper.ResampledData resampled = resampler.resample(Converter.floatMe(in, in.length));
            short[] part = Converter.shortMe(resampled.data, resampled.len);
            out = Arrays.copyOf(out, out.length + part.length);
            System.arraycopy(part, 0, out, out.length - part.length, part.length);
        }
        // 43740 * 24000 / 44100 is 23804 in integer arithmetic, with 100 samples of slack; the
        // product 1049760000 still fits in an int.
        assertEquals(27 * 1620 * 24000 / 44100, out.length, 100);
        // The first 200 output samples are left out so the start of the filter does not skew
        // frequency or peak.
        short[] settled = Arrays.copyOfRange(out, 200, out.length);
        assertEquals(1000, VoiceTest.frequency(settled, 24000), 10);
        int peak = 0;
        for (short sample : settled) {
            peak = Math.max(peak, Math.abs(sample));
        }
        // The tone was made with amplitude 8000, and rate conversion may move the peak by up to
        // 400.
        assertEquals(8000, peak, 400);
    }

    @Test
    public void theFileStoreWritesTheFormatThatPlayingReadsFromAnyOffset() throws Exception {
        IStorageService storage = host.storage();
        SILKEncoder encoder = new SILKEncoder();
        encoder.init();
        // Three packets of 480, 300 and 10 samples, each continuing the tone where the last ended.
        byte[][] packets = {bytes(encoder.encode(VoiceTest.tone(440, 480, 24000, 0))), bytes(encoder.encode(VoiceTest.tone(440, 300, 24000, 480))),
                bytes(encoder.encode(VoiceTest.tone(440, 10, 24000, 780)))};
        Message message = new Message("a_" + UUID.randomUUID(), new Contact("100001", "Alice Smith"), "", "ag_1",
                System.currentTimeMillis(), MessageType.VOICE);

        RecordingEngine recorder = new RecordingEngine();
        recorder.addCallback(listener);
        FileStoreExecutor store = new FileStoreExecutor();
        store.init(storage);
        for (byte[] packet : packets) {
            // Each chunk is stored without the final flag and with duration 0; the duration comes
            // only with the last call.
            store.storeChunk(ByteBuffer.wrap(packet), message, false, 0, recorder);
        }
        // A null buffer with the final flag ends the file with 60 ms; the recorder's listener
        // reports that duration, and the file is read only after it has.
        store.storeChunk(null, message, true, 60, recorder);
        host.waitFor("the stored file", 3000, () -> events.contains("recorded 60"));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected file has each packet after a two-byte little-endian prefix, here 0x01E0,
        // 0x012C and 0x000A. Then comes the tail: 0xFFDD low byte first, and the duration 60
        // (0x3C) as four bytes low first.
        expected.write(new byte[] {(byte) 0xE0, 0x01});
        expected.write(packets[0]);
        expected.write(new byte[] {0x2C, 0x01});
        expected.write(packets[1]);
        expected.write(new byte[] {0x0A, 0x00});
        expected.write(packets[2]);
        expected.write(new byte[] {(byte) 0xDD, (byte) 0xFF, 0x3C, 0, 0, 0});
        File file = new File(PTTConstants.MEDIA_FILES_PATH, message.getId());
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
        assertEquals(60, message.getDuration());

        PlayingEngine player = new PlayingEngine();
        player.init(storage, new MediaServiceParams(null, storage));
        player.addCallback(listener);
        // Played from 0 ms, three packets report progress 33, 66 and 100, the integer thirds,
        // before finished.
        player.startPlaying(message, 0);
        host.waitFor("the playing", 3000, () -> events.contains("finished"));
        // A fresh decoder on the same packets gives the samples the speaker must have received.
        short[] decoded = VoiceTest.decode(Arrays.asList(packets));
        assertArrayEquals(decoded, VoiceTest.played());
        assertEquals(Arrays.asList("recorded 60", "progress 33", "progress 66", "progress 100", "finished"), events);
        assertFalse(message.isPlaying());

        VoiceTest.Speaker.played.clear();
        // An offset of 20 ms skips the first packet, 480 samples at 24000 Hz, so playing starts at
        // decoded sample 480.
        player.startPlaying(message, 20);
        // The first run left five events, so a finished entry past index 4 can only come from this
        // run.
        host.waitFor("the playing from 20 ms", 3000, () -> events.lastIndexOf("finished") > 4);
        assertArrayEquals(Arrays.copyOfRange(decoded, 480, decoded.length), VoiceTest.played());
    }

    @Test
    public void stoppingAMessageThatIsStillComingInEndsItsDownload() throws Exception {
        // The gate reads its users from a system property and is stopped in finally, whatever the
        // test does.
        GateServer gate = GateServer.start(new File(System.getProperty("groupvox.gate.users")));
        // The upload goes over a raw socket, so the test decides when each piece of the chunked
        // body is sent.
        try (GateClient bob = GateClient.login("100002"); Socket upload = new Socket("ptt.gate.example", 80)) {
            bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_1) ids(100001)");
            bob.await(line -> line.startsWith("Chat action(join)"), 5000);
            // Three packets; everything but the last six bytes, the tail, is sent as one chunk, so
            // the message on the gate has not ended.
            byte[] file = VoiceTest.voiceFile(3);
            OutputStream out = upload.getOutputStream();
            out.write(("POST /media/upload HTTP/1.1\r\nHost: ptt.gate.example\r\nUser: 100002\r\nChat: ag_1\r\nMessage: a_live\r\n"
                    + "Transfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(file.length - 6) + "\r\n").getBytes("US-ASCII"));
            out.write(file, 0, file.length - 6);
            out.write("\r\n".getBytes("US-ASCII"));
            out.flush();

            IStorageService storage = host.storage();
            MediaServiceParams params = new MediaServiceParams(null, storage);
            params.mediaServerDownload = "ptt.gate.example:80/media/download";
            params.userId = "100001";
            PlayingEngine player = new PlayingEngine();
            player.init(storage, params);
            player.addCallback(listener);
            Message message = new Message("a_live", new Contact("100002", "Bob Jones"), "", "ag_1",
                    System.currentTimeMillis(), MessageType.VOICE);
            player.startPlaying(message, 0);
            // 3 * 480 is the three packets decoded; nothing more has arrived.
            host.waitFor("what came so far", 3000, () -> VoiceTest.Speaker.played.size() == 3 * 480);
            Thread.sleep(200);
            assertTrue("waits for more", player.isPlaying());

            // The stop must return within 500 ms although the download is still open.
            long stopped = System.currentTimeMillis();
            player.stopPlaying();
            assertTrue("the stop does not wait for the download", System.currentTimeMillis() - stopped < 500);
            // Bob goes on talking, and the download of what he says next ends.
            out.write(("1e2\r\n").getBytes("US-ASCII"));
            out.write(file, 0, 0x1e2);
            out.write("\r\n".getBytes("US-ASCII"));
            out.flush();
            host.waitFor("the stop", 2000, () -> events.contains("finished"));
            // No sample was played after the stop, no error was reported, and neither the file nor
            // its .part file was left.
            assertEquals(3 * 480, VoiceTest.Speaker.played.size());
            assertFalse(events.contains("error"));
            assertFalse(message.isDownloaded() || message.isPlaying());
            assertFalse(new File(PTTConstants.MEDIA_FILES_PATH, "a_live").exists());
            assertFalse(new File(PTTConstants.MEDIA_FILES_PATH, "a_live.part").exists());
        } finally {
            gate.stop();
        }
    }

    /**
     * Each value is its position in the stream, cast to short, so a chunk's content shows which
     * samples it holds.
     */
    private static short[] ramp(int from, int count) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) (from + i);
        }
        return samples;
    }

    /**
     * Copies only up to the limit, since the backing array may be longer than the packet.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        return Arrays.copyOf(buffer.array(), buffer.limit());
    }
}
