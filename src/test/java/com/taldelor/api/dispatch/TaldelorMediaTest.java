/*
 * Drives the voice features of two TaldelorApiImpl clients, alice and bob, against one
 * ChatRoomServer in a single Robolectric process. setUp replaces the shadow microphone with a
 * source that yields one second of a 250 Hz tone at 8000 samples per second, as 16-bit
 * little-endian samples, and then nothing. It also counts every byte written to any shadow
 * AudioTrack, so both clients record from and play through the same shadows. Tests wait on each
 * Recorder by callback name and count, on spoken before stopping a talk, and on played for
 * playback. Both clients log out and the server stops after each test.
 */
package com.taldelor.api.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.taldelor.api.TaldelorStreamPlayListener;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import standin.chatroom.ChatRoomServer;

/**
 * The media jobs of TaldelorApiImpl, two users against the stand-in chat-room server: voice
 * messages, live talk in a room and the microphone's codes, stream playback. Both users share the
 * process's microphone and speaker, as two apps on one device would.
 */
@RunWith(RobolectricTestRunner.class)
public class TaldelorMediaTest {

    private static final TaldelorRoom ROOM = new TaldelorRoom(1001);

    private ChatRoomServer server;

    private TaldelorApiImpl alice;
    private TaldelorApiImpl bob;

    private final Recorder a = new Recorder();
    private final Recorder b = new Recorder();

    /** Set once the microphone has given its one second of tone; it is silent after. */
    private final AtomicBoolean spoken = new AtomicBoolean();
    /**
     * Total bytes written to shadow AudioTracks by any player in the process. It is never reset
     * within a test, so an expected total includes every playback so far.
     */
    private final AtomicInteger played = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample index is kept across reads and stops at 8000, one second at 8000 Hz, so
            // later reads return 0 bytes.
            int t = 0;

            @Override
            public int readInByteArray(byte[] buf, int off, int n, boolean blocking) {
                int k = 0;
                // Fills whole 16-bit samples only; if n is odd, the last byte is left unwritten
                // and uncounted.
                for (; k + 1 < n && t < 8000; k += 2, t++) {
                    short v = (short) (10000 * Math.sin(2 * Math.PI * 250 * t / 8000.0));
                    // Low byte first, then high byte: little-endian PCM.
                    buf[off + k] = (byte) v;
                    buf[off + k + 1] = (byte) (v >> 8);
                }
                // Becomes true on the read that reaches sample 8000 and stays true after it, since
                // t no longer changes.
                spoken.set(t == 8000);
                return k;
            }
        });
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                played.addAndGet(data.length);
            }
        });
        server = new ChatRoomServer();
        server.start();
        // Each client has its own Recorder, so callbacks can be told apart by user.
        alice = a.listen(Recorder.api(server, "alice"));
        bob = b.listen(Recorder.api(server, "bob"));
    }

    @After
    public void tearDown() {
        alice.logout();
        bob.logout();
        server.stop();
    }

    /** Logs in, enters ROOM and waits for the room's voice server login. */
    private void enter(TaldelorApiImpl api, Recorder rec) throws Exception {
        rec.enter(api, ROOM);
        // enteredRooms is private and keyed by room id. The connected flag of its RoomSession is
        // polled directly, not taken from a callback.
        Field f = TaldelorApiImpl.class.getDeclaredField("enteredRooms");
        f.setAccessible(true);
        final Hashtable<Long, EventDispatcher.RoomSession> rooms = (Hashtable<Long, EventDispatcher.RoomSession>) f.get(api);
        Recorder.await(new Callable<Boolean>() {
            public Boolean call() {
                return rooms.get(ROOM.getRoomID()).connected;
            }
        });
    }

    /**
     * Blocks until the microphone has handed out all 8000 samples, so a talk stopped afterwards
     * has recorded the full second.
     */
    private void awaitSpoken() throws Exception {
        Recorder.await(new Callable<Boolean>() {
            public Boolean call() {
                return spoken.get();
            }
        });
    }

    /** Records a stream listener's calls. */
    static class Stream implements TaldelorStreamPlayListener {
        /**
         * A synchronized list, because the player may add events from another thread while the
         * test polls the list.
         */
        final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

        public void onPlayStart() {
            events.add("start");
        }

        public void onPlaying(float progress) {
            events.add(progress);
        }

        public void onPlayStop() {
            events.add("stop");
        }
    }

    @Test
    public void voiceMessageIsRecordedSentAndPlayedByTheReceiver() throws Exception {
        a.login(alice);
        b.login(bob);
        TaldelorUser to = new TaldelorUser("bob");

        // A voice message to bob (room flag false) with a 60000 ms limit. startTalkTo returns
        // true, and onStartTalkTo echoes the target, mode and room flag.
        assertTrue(alice.startTalkTo(to, WhineMode.DEFAULT, false, 60000));
        assertEquals(Arrays.asList(to, WhineMode.DEFAULT, false), Arrays.asList(a.await("onStartTalkTo", 1)));
        awaitSpoken();
        alice.stopTalk();

        // onStopTalkTo carries the target, mode, room flag, recorded message, duration in ms and
        // code.
        Object[] stop = a.await("onStopTalkTo", 1);
        assertEquals(Arrays.asList(to, WhineMode.DEFAULT, false), Arrays.asList(stop[0], stop[1], stop[2]));
        assertEquals(Arrays.asList(1000L, 0), Arrays.asList(stop[4], stop[5]));
        TaldelorVoiceMessage voice = (TaldelorVoiceMessage) stop[3];
        // One second at 8000 samples of two bytes each is 16000 bytes.
        assertEquals(16000, voice.getVoiceData().size());

        alice.sendMessageToTarget(voice);
        assertEquals(0, a.await("onSendMessage", 1)[1]);
        // bob's copy carries the sender and the duration; he fetches the audio itself from its
        // download URL.
        TaldelorVoiceMessage got = (TaldelorVoiceMessage) b.await("onReceiveMessage", 1)[0];
        assertEquals("alice", got.getSender().getUsername());
        assertEquals(1000, got.getDuration());

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.pcm");
        bob.downloadRes(got.getDownloadUrl(), file.getPath(), b);
        assertEquals(0, b.await("onDownloadRes", 1)[2]);
        // The downloaded file matches the recorded PCM byte for byte.
        assertArrayEquals(voice.getVoiceData().toByteArray(), Files.readAllBytes(file.toPath()));

        Stream stream = new Stream();
        // The test waits for stop, then expects start first, a last progress of 1.0 just before
        // stop, and all 16000 bytes played.
        bob.startPlayStream(new FileInputStream(file), stream);
        final List<Object> events = stream.events;
        Recorder.await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("stop");
            }
        });
        assertEquals("start", events.get(0));
        assertEquals(1f, events.get(events.size() - 2));
        // No earlier step in this test wrote to the speaker, so the count equals the file size.
        assertEquals(16000, played.get());
    }

    @Test
    public void liveTalkInRoomReachesTheOtherMemberAndEndsWithTheRelease() throws Exception {
        enter(alice, a);
        enter(bob, b);

        // A room talk with no limit (-1); unlike the voice message, its stop callback carries null
        // for the message.
        assertTrue(alice.startTalkTo(ROOM, WhineMode.DEFAULT, true, -1));
        assertEquals(Arrays.asList(ROOM, WhineMode.DEFAULT, true), Arrays.asList(a.await("onStartTalkTo", 1)));
        awaitSpoken();
        alice.stopTalk();

        assertEquals(Arrays.asList(ROOM, WhineMode.DEFAULT, true, null, 1000L, 0),
                Arrays.asList(a.await("onStopTalkTo", 1)));
        // the release ends bob's stream, which comes as alice's voice in the room
        TaldelorVoiceMessage heard = (TaldelorVoiceMessage) b.await("onReceiveMessage", 1)[0];
        assertEquals("alice", heard.getSender().getUsername());
        assertEquals(ROOM, heard.getTarget());
        // chunks relayed by the voice server may still be under way when the release ends the stream
        assertTrue(heard.getDuration() > 0 && heard.getDuration() <= 1000);
    }

    @Test
    public void refusedGrabAndMicTakenByTheServerGiveTheirCodes() throws Exception {
        enter(alice, a);

        // not a member of room 1002
        TaldelorRoom other = new TaldelorRoom(1002);
        // startTalkTo still returns true for a room alice has not entered. The refusal comes
        // asynchronously as onStopTalkTo with duration 0 and code 404, and onStartTalkTo is never
        // called.
        assertTrue(alice.startTalkTo(other, WhineMode.BABY, true, -1));
        assertEquals(Arrays.asList(other, WhineMode.BABY, true, null, 0L, 404),
                Arrays.asList(a.await("onStopTalkTo", 1)));
        assertEquals(0, a.count("onStartTalkTo"));

        assertTrue(alice.startTalkTo(ROOM, WhineMode.BABY, true, -1));
        a.await("onStartTalkTo", 1);
        // The server takes the room's microphone while alice talks. This ends her talk with no
        // message and code 504, the second onStopTalkTo of this test.
        server.takeMic(ROOM.getRoomID());

        Object[] stop = a.await("onStopTalkTo", 2);
        assertEquals(Arrays.asList(ROOM, WhineMode.BABY, true), Arrays.asList(stop[0], stop[1], stop[2]));
        assertNull(stop[3]);
        assertEquals(504, stop[5]);
    }

    @Test
    public void stopPlayStreamEndsAStreamStillArriving() throws Exception {
        // A loopback socket pair gives an input stream that stays open, so playback cannot end by
        // reaching the end of the stream.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket socket = new Socket(listener.getInetAddress(), listener.getLocalPort());
        Socket sender = listener.accept();
        Stream stream = new Stream();
        alice.startPlayStream(socket.getInputStream(), stream);
        // 3200 bytes are sent, and the poll waits until all are played, leaving the player waiting
        // for more.
        sender.getOutputStream().write(new byte[3200]);
        Recorder.await(new Callable<Boolean>() {
            public Boolean call() {
                return played.get() == 3200;
            }
        });

        alice.stopPlayStream();

        // onPlayStop has come before stopPlayStream returned
        assertEquals("start", stream.events.get(0));
        assertEquals("stop", stream.events.get(stream.events.size() - 1));
        // The sender is closed only after the checks, so the stream stayed open throughout and the
        // stop can only have come from stopPlayStream.
        sender.close();
        listener.close();
    }
}
