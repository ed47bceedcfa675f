package com.taldelor.api.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;

import com.taldelor.api.TaldelorStreamPlayListener;
import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.absl.AbsHttpQueue;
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
    private final AtomicInteger played = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t = 0;

            @Override
            public int readInByteArray(byte[] buf, int off, int n, boolean blocking) {
                int k = 0;
                for (; k + 1 < n && t < 8000; k += 2, t++) {
                    short v = (short) (10000 * Math.sin(2 * Math.PI * 250 * t / 8000.0));
                    buf[off + k] = (byte) v;
                    buf[off + k + 1] = (byte) (v >> 8);
                }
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
        alice = api("alice", a);
        bob = api("bob", b);
    }

    @After
    public void tearDown() {
        alice.logout();
        bob.logout();
        server.stop();
    }

    private TaldelorApiImpl api(String user, Recorder rec) {
        Bundle b = new Bundle();
        b.putString("taldelor.app.streamType", "3");
        b.putString("taldelor.http.url", server.getHttpUrl());
        AbsBundle cfg = new AbsBundle(b);
        TaldelorApiImpl api = new TaldelorApiImpl(new AbsContext(RuntimeEnvironment.getApplication()), "appkey", user,
                cfg, new AbsHandler(Looper.getMainLooper()), new AbsHttpQueue(cfg),
                new AbsHandler(Looper.getMainLooper()));
        api.addLoginListener(rec);
        api.addRoomListener(rec);
        api.addChatListener(rec);
        return api;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object[] await(final Recorder rec, final String call, final int n) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return rec.count(call) >= n;
            }
        });
        return rec.all(call).get(n - 1);
    }

    private void login(TaldelorApiImpl api, Recorder rec) throws Exception {
        api.login();
        assertEquals(0, await(rec, "onLogin", 1)[0]);
    }

    /** Logs in, enters ROOM and waits for the room's voice server login. */
    private void enter(TaldelorApiImpl api, Recorder rec) throws Exception {
        login(api, rec);
        api.enterRoom(ROOM);
        assertEquals(0, await(rec, "onEnterRoom", 1)[2]);
        Field f = TaldelorApiImpl.class.getDeclaredField("enteredRooms");
        f.setAccessible(true);
        final Hashtable<Long, EventDispatcher.RoomSession> rooms = (Hashtable<Long, EventDispatcher.RoomSession>) f.get(api);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return rooms.get(ROOM.getRoomID()).connected;
            }
        });
    }

    private void awaitSpoken() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return spoken.get();
            }
        });
    }

    /** Records a stream listener's calls. */
    static class Stream implements TaldelorStreamPlayListener {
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
        login(alice, a);
        login(bob, b);
        TaldelorUser to = new TaldelorUser("bob");

        assertTrue(alice.startTalkTo(to, WhineMode.DEFAULT, false, 60000));
        assertEquals(Arrays.asList(to, WhineMode.DEFAULT, false), Arrays.asList(await(a, "onStartTalkTo", 1)));
        awaitSpoken();
        alice.stopTalk();

        Object[] stop = await(a, "onStopTalkTo", 1);
        assertEquals(Arrays.asList(to, WhineMode.DEFAULT, false), Arrays.asList(stop[0], stop[1], stop[2]));
        assertEquals(Arrays.asList(1000L, 0), Arrays.asList(stop[4], stop[5]));
        TaldelorVoiceMessage voice = (TaldelorVoiceMessage) stop[3];
        assertEquals(16000, voice.getVoiceData().size());

        alice.sendMessageToTarget(voice);
        assertEquals(0, await(a, "onSendMessage", 1)[1]);
        TaldelorVoiceMessage got = (TaldelorVoiceMessage) await(b, "onReceiveMessage", 1)[0];
        assertEquals("alice", got.getSender().getUsername());
        assertEquals(1000, got.getDuration());

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.pcm");
        bob.downloadRes(got.getDownloadUrl(), file.getPath(), b);
        assertEquals(0, await(b, "onDownloadRes", 1)[2]);
        assertArrayEquals(voice.getVoiceData().toByteArray(), Files.readAllBytes(file.toPath()));

        Stream stream = new Stream();
        bob.startPlayStream(new FileInputStream(file), stream);
        final List<Object> events = stream.events;
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("stop");
            }
        });
        assertEquals("start", events.get(0));
        assertEquals(1f, events.get(events.size() - 2));
        assertEquals(16000, played.get());
    }

    @Test
    public void liveTalkInRoomReachesTheOtherMemberAndEndsWithTheRelease() throws Exception {
        enter(alice, a);
        enter(bob, b);

        assertTrue(alice.startTalkTo(ROOM, WhineMode.DEFAULT, true, -1));
        assertEquals(Arrays.asList(ROOM, WhineMode.DEFAULT, true), Arrays.asList(await(a, "onStartTalkTo", 1)));
        awaitSpoken();
        alice.stopTalk();

        assertEquals(Arrays.asList(ROOM, WhineMode.DEFAULT, true, null, 1000L, 0),
                Arrays.asList(await(a, "onStopTalkTo", 1)));
        // the release ends bob's stream, which comes as alice's voice in the room
        TaldelorVoiceMessage heard = (TaldelorVoiceMessage) await(b, "onReceiveMessage", 1)[0];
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
        assertTrue(alice.startTalkTo(other, WhineMode.BABY, true, -1));
        assertEquals(Arrays.asList(other, WhineMode.BABY, true, null, 0L, 404),
                Arrays.asList(await(a, "onStopTalkTo", 1)));
        assertEquals(0, a.count("onStartTalkTo"));

        assertTrue(alice.startTalkTo(ROOM, WhineMode.BABY, true, -1));
        await(a, "onStartTalkTo", 1);
        server.takeMic(ROOM.getRoomID());

        Object[] stop = await(a, "onStopTalkTo", 2);
        assertEquals(Arrays.asList(ROOM, WhineMode.BABY, true), Arrays.asList(stop[0], stop[1], stop[2]));
        assertNull(stop[3]);
        assertEquals(504, stop[5]);
    }

    @Test
    public void stopPlayStreamEndsAStreamStillArriving() throws Exception {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket socket = new Socket(listener.getInetAddress(), listener.getLocalPort());
        Socket sender = listener.accept();
        Stream stream = new Stream();
        alice.startPlayStream(socket.getInputStream(), stream);
        sender.getOutputStream().write(new byte[3200]);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return played.get() == 3200;
            }
        });

        alice.stopPlayStream();

        // onPlayStop has come before stopPlayStream returned
        assertEquals("start", stream.events.get(0));
        assertEquals("stop", stream.events.get(stream.events.size() - 1));
        sender.close();
        listener.close();
    }
}
