/*
 * Tests the TalkSession singleton, which records from the microphone, splits the audio into frames
 * and reports them to a VoiceTalkCallback. The microphone is replaced by an endless 250 Hz tone at
 * 8000 samples per second, 16-bit little-endian. The talk helper sets pitch, tempo, maximum
 * duration and room mode, starts the session and sets the callback after start. It then waits for
 * onTalkStop and for the session to be ready again, so the next talk can reuse the instance. Tests
 * cover the duration limit and chunk sizes, the ready state, and the pitch shift of a whine mode.
 */
package com.taldelor.api.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TalkSessionTest {

    /**
     * One instance is shared by all talks, so each talk waits for isReady before the next one
     * starts.
     */
    private final TalkSession session = TalkSession.getInstance();

    static class Talk implements VoiceTalkCallback {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final List<Integer> chunks = new ArrayList<Integer>();
        final CountDownLatch stopped = new CountDownLatch(1);
        int starts;
        long ms;
        /**
         * Holds what isReady returned inside onTalkStop.
         */
        boolean readyInStop = true;

        public void onTalkStart(TalkSession s) {
            starts++;
        }

        /**
         * Appends each chunk and sums the durations reported with it, so ms is the total audio
         * time as the session counts it.
         */
        public void onVoiceData(TalkSession s, byte[] d, int off, int len, long dur) {
            data.write(d, off, len);
            chunks.add(len);
            ms += dur;
        }

        public void onTalkStop(TalkSession s, Exception err) {
            readyInStop = s.isReady();
            stopped.countDown();
        }
    }

    @Before
    public void tone() {
        // the microphone hears a 250 Hz tone
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts on across reads, so the tone is continuous from one buffer to the next.
            long t = 0;

            @Override
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                for (int i = off; i + 1 < off + n; i += 2, t++) {
                    short v = (short) (10000 * Math.sin(2 * Math.PI * 250 * t / 8000.0));
                    b[i] = (byte) v;
                    b[i + 1] = (byte) (v >> 8);
                }
                return n;
            }
        });
    }

    private Talk talk(boolean room, long maxMs, WhineMode mode) throws Exception {
        session.setPitch(mode.getPitch());
        session.setTempo(mode.getTempo());
        session.setMaxDuration(maxMs);
        session.setRoomMode(room);
        Talk t = new Talk();
        session.start();
        // The callback is set after start; readyOnlyWhenIdle shows that onTalkStart still reaches
        // it.
        session.setCallback(t);
        assertTrue(t.stopped.await(10, TimeUnit.SECONDS));
        // onTalkStop runs while the session is still busy, so readiness is polled before
        // returning.
        while (!session.isReady()) {
            Thread.sleep(5);
        }
        return t;
    }

    /**
     * Counts sign changes between neighbouring little-endian 16-bit samples. A sine crosses zero
     * twice per cycle, so 250 Hz over 400 ms gives about 200.
     */
    private static int crossings(byte[] pcm) {
        int n = 0;
        for (int i = 2; i + 1 < pcm.length; i += 2) {
            // The low byte is masked to stop sign extension, and the high byte's sign carries into
            // the short.
            short a = (short) ((pcm[i - 2] & 0xFF) | (pcm[i - 1] << 8));
            short b = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            if ((a < 0) != (b < 0)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void maximumDurationEndsTheTalkInWholeFrames() throws Exception {
        // 1010 ms is cut to 1000 ms: 50 whole frames of 320 bytes, each 160 samples or 20 ms at
        // 8000 Hz.
        Talk t = talk(false, 1010, WhineMode.DEFAULT);
        assertEquals(1000, t.ms);
        assertEquals(1000, session.getDuration());
        assertEquals(50 * 320, t.data.size());
        assertEquals(50, t.chunks.size());
        assertFalse(session.isDiscarded());

        // room chunks carry up to five frames
        t = talk(true, 320, WhineMode.DEFAULT);
        // 320 ms is 16 frames of 320 bytes, sent as three chunks of five frames (1600 bytes) and
        // one chunk of a single frame.
        assertArrayEquals(new Object[]{1600, 1600, 1600, 320}, t.chunks.toArray());
        assertEquals(320, t.ms);

        // under 200 ms the talk is discarded
        talk(false, 180, WhineMode.DEFAULT);
        // A discarded talk still reports its duration of 180 ms.
        assertEquals(180, session.getDuration());
        assertTrue(session.isDiscarded());
    }

    @Test
    public void readyOnlyWhenIdle() throws Exception {
        assertTrue(session.isReady());
        // stop on an idle session leaves it ready.
        session.stop();
        assertTrue(session.isReady());

        session.setMaxDuration(60000);
        session.setRoomMode(false);
        Talk t = new Talk();
        session.start();
        // The session is busy as soon as start returns.
        assertFalse(session.isReady());
        // nothing is reported before the callback is set
        Thread.sleep(100);
        session.setCallback(t);
        session.stop();
        assertTrue(t.stopped.await(10, TimeUnit.SECONDS));
        // The callback set 100 ms late still got onTalkStart exactly once.
        assertEquals(1, t.starts);
        // still busy while onTalkStop runs, idle after it
        assertFalse(t.readyInStop);
        while (!session.isReady()) {
            Thread.sleep(5);
        }
    }

    @Test
    public void whineModeShiftsThePitch() throws Exception {
        int plain = crossings(talk(false, 400, WhineMode.DEFAULT).data.toByteArray());
        int dolphin = crossings(talk(false, 400, WhineMode.DOLPHINE).data.toByteArray());
        // 250 Hz for 400 ms; seven semitones up is 1.498 times the frequency
        assertEquals(200, plain, 2);
        assertEquals(300, dolphin, 3);
    }
}
