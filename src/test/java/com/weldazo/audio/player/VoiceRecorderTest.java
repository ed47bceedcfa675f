package com.weldazo.audio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import com.weldazo.message.model.VoiceMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceRecorderTest.PlayedAudioTrack.class)
public class VoiceRecorderTest {

    /**
     * Counts the PCM samples AudioPlayer writes to its track, and how many of them are sound; plays
     * at AudioPlayer's 8 kHz, as a device does.
     */
    @Implements(AudioTrack.class)
    public static class PlayedAudioTrack extends ShadowAudioTrack {
        static final AtomicInteger samples = new AtomicInteger();
        static final AtomicInteger loud = new AtomicInteger();

        @Implementation
        protected int native_get_playback_rate() {
            return 8000;
        }

        @Implementation
        protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
            for (int i = off; i < off + size; i++) {
                if (Math.abs(data[i]) > 1000) {
                    loud.incrementAndGet();
                }
            }
            samples.addAndGet(size);
            return size;
        }
    }

    @Test
    public void recordedVoiceIsReadFrameByFrameAndPlayedForItsDuration() throws Exception {
        // the microphone gives 8100 samples of a tone (1012.5 ms), then nothing
        final short[] tone = AmrCodecTest.sine(8100);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int pos = 0;

            @Override
            public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                int k = Math.min(n, tone.length - pos);
                System.arraycopy(tone, pos, b, off, k);
                pos += k;
                return k;
            }
        });

        final CountDownLatch recorded = new CountDownLatch(1);
        final VoiceMessage[] message = new VoiceMessage[1];
        VoiceRecorder recorder = new VoiceRecorder(RuntimeEnvironment.getApplication(), 0, 0);
        recorder.setListener(new VoiceRecorder.RecorderListener() {
            public void onRecordReady(VoiceMessage timer) {
            }

            public void onRecordProgress(VoiceMessage timer, int encodedFrames, int timerCountDown) {
            }

            public void onRecordCancel() {
            }

            public void onRecordFinish(VoiceMessage timer) {
                message[0] = timer;
                recorded.countDown();
            }

            public void onRecordError() {
            }
        });
        assertTrue(recorder.start3());
        assertTrue(recorded.await(10, TimeUnit.SECONDS));

        // 50 whole frames and one padded frame of 20 ms, then the trailer
        File file = message[0].getFile();
        assertEquals(51 * 20, message[0].getDuration());
        assertEquals(51 * 32 + 5, file.length());
        byte[] end = new byte[5];
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        raf.seek(file.length() - 5);
        raf.readFully(end);
        raf.close();
        assertArrayEquals("#!AMR".getBytes(), end);

        final AtomicInteger frames = new AtomicInteger();
        final CountDownLatch read = new CountDownLatch(1);
        new FrameReader(file, new FrameReader.FrameListener() {
            public void onEnd() {
                read.countDown();
            }

            public void onFrame(byte[] data, int offset, int length) {
                // offset carries the bytes, length the frames
                assertEquals(length * 32, offset);
                frames.addAndGet(length);
            }
        }).start2();
        assertTrue(read.await(10, TimeUnit.SECONDS));
        assertEquals(51, frames.get());

        final boolean[] events = new boolean[2];
        AudioPlayer.getInstance().setListener(new PlaybackListener() {
            public void onProgress(float currentWriteTime) {
            }

            public void onStart() {
                events[0] = true;
            }

            public void onComplete() {
                events[1] = true;
            }

            public void onError() {
            }
        });
        AudioPlayer.getInstance().play(file.getAbsolutePath(), false);
        long deadline = System.currentTimeMillis() + 10000;
        while (!events[1] && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events[0] && events[1]);
        // 8 samples a millisecond, most of them sound
        assertEquals(message[0].getDuration() * 8, PlayedAudioTrack.samples.get());
        assertTrue(PlayedAudioTrack.loud.get() > 4000);
    }
}
