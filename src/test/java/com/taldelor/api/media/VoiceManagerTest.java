/*
 * Tests the VoiceManager singleton, which gathers voice chunks into streams by key and plays them.
 * When a stream ends, it hands the gathered audio to chat listeners as a TaldelorVoiceMessage.
 * start builds a VoiceSession for a speaker and room, attaches the test's single listener and a
 * handler on the main looper, and registers it under a key. writeVoice then appends to the stream
 * of that key, and endVoice finishes it. Delivery goes through the main looper, so awaitMessages
 * idles it while polling the received list. Mute is reset after each test because the singleton
 * outlives the test.
 */
package com.taldelor.api.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VoiceManagerTest {

    private final VoiceManager voices = VoiceManager.getInstance();
    /**
     * Filled on the main looper by onReceiveMessage; the cast expects only voice messages.
     */
    private final List<TaldelorVoiceMessage> received = new ArrayList<TaldelorVoiceMessage>();
    private final List<TaldelorChatListener> listeners = new ArrayList<TaldelorChatListener>();

    {
        // Only onReceiveMessage records anything; the other callbacks are left empty.
        listeners.add(new TaldelorChatListener() {
            public void onSendMessage(String appKey, String username, TaldelorMessage msg, int code) {
            }

            public void onReceiveMessage(String appKey, String username, TaldelorMessage msg) {
                received.add((TaldelorVoiceMessage) msg);
            }

            public void onStartTalkTo(String appKey, String username, TaldelorTargetable target,
                    WhineMode mode, boolean toRoom) {
            }

            public void onStopTalkTo(String appKey, String username, TaldelorTargetable target,
                    WhineMode mode, boolean toRoom, TaldelorVoiceMessage msg, long duration, int code) {
            }

            public void onGetHistoryMessages(String appKey, String username, TaldelorTargetable target,
                    String msgId, List<TaldelorMessage> lst, boolean backward, int code) {
            }
        });
    }

    @After
    public void unmute() {
        // VoiceManager is process-wide, so a mute flag left set would carry into later tests.
        voices.setMute(false);
    }

    private void start(String key, String speaker, long room) {
        VoiceManager.VoiceSession vs = new VoiceManager.VoiceSession("me", "key", new TaldelorUser(speaker),
                new TaldelorRoom(room));
        vs.setChatListeners(listeners);
        vs.setHandler(new AbsHandler(Looper.getMainLooper()));
        // writeVoice, endVoice and clearVoices match on this key, not on the room.
        voices.startVoice(key, vs);
    }

    /** Idles the main looper until n messages arrived, and a little longer. */
    private void awaitMessages(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls until enough messages arrive or ten seconds pass. The extra 200 ms and the final
        // idle let any surplus message arrive, so the exact count check can catch it.
        while (received.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n, received.size());
    }

    @Test
    public void streamsAreKeyedAndClearedByPrefix() throws Exception {
        byte[] voice = new byte[1600];
        start("room-1-5", "a", 1);
        start("room-1-6", "b", 1);
        start("room-12-5", "c", 12);
        // room-1-5 gets 1600 bytes and room-12-5 gets 1920 bytes in two writes; room-1-6 gets
        // none.
        voices.writeVoice("room-1-5", voice, 0, 1600);
        voices.writeVoice("room-12-5", voice, 0, 1600);
        voices.writeVoice("room-12-5", voice, 0, 320);
        // an unknown key is dropped
        voices.writeVoice("room-12-9", voice, 0, 1600);

        // "room-1" clears room-1-*, not room-12-*
        voices.clearVoices("room-1");
        // Ending the cleared room-1 streams delivers nothing, so only room-12-5 arrives.
        voices.endVoice("room-1-5");
        voices.endVoice("room-1-6");
        voices.endVoice("room-12-5");

        awaitMessages(1);
        TaldelorVoiceMessage msg = received.get(0);
        assertEquals("c", msg.getSender().getUsername());
        assertEquals(new TaldelorRoom(12), msg.getTarget());
        // 1920 bytes are 960 samples of two bytes, reported as 120 ms, which is 8000 samples per
        // second.
        assertEquals(120, msg.getDuration());
        assertEquals(1920, msg.getVoiceData().size());
    }

    @Test
    public void mutedVoiceIsNotPlayedButStillDelivered() throws Exception {
        final AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                played.addAndGet(data.length);
            }
        });
        byte[] voice = new byte[3200];

        // While muted, nothing reaches an AudioTrack, yet the ended stream still becomes a
        // message: 3200 bytes give 200 ms.
        voices.setMute(true);
        start("room-2-7", "a", 2);
        voices.writeVoice("room-2-7", voice, 0, 3200);
        voices.endVoice("room-2-7");
        awaitMessages(1);
        assertEquals(200, received.get(0).getDuration());
        assertEquals(0, played.get());

        // Unmuted, the same 3200 bytes are played in full and delivered in full.
        voices.setMute(false);
        start("room-2-8", "a", 2);
        voices.writeVoice("room-2-8", voice, 0, 3200);
        voices.endVoice("room-2-8");
        awaitMessages(2);
        assertEquals(3200, played.get());
        assertEquals(3200, received.get(1).getVoiceData().size());
    }
}
