/*
 * Runs the voice path under Robolectric. VoiceRecorder records from a shadowed microphone into a
 * frame file, FrameReader reads that file back, and AudioPlayer plays it into PlayedAudioTrack. A
 * separate case has UploadQueue send a file to a local HTTP server. Recording, reading and
 * uploading report later through listeners, so each case waits on a CountDownLatch with a timeout;
 * playback callbacks are awaited by idling the main looper in a polling loop. PlayedAudioTrack's
 * counters are static and shared by every case in the class. The remaining cases check that the
 * reader and player let go of their resources, and that file and upload failures still end in a
 * callback.
 */
package com.weldazo.audio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.weldazo.image.util.StoragePaths;
import com.weldazo.message.model.VoiceMessage;
import com.weldazo.voice.callback.AppConfig;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Config swaps in PlayedAudioTrack for every AudioTrack the code under test creates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceRecorderTest.PlayedAudioTrack.class)
public class VoiceRecorderTest {

    /**
     * Counts the PCM samples AudioPlayer writes to its track, and how many of them are sound; plays
     * at AudioPlayer's 8 kHz, as a device does.
     */
    @Implements(AudioTrack.class)
    public static class PlayedAudioTrack extends ShadowAudioTrack {
        /**
         * The total of samples written across all tracks. It is static so the test body can read
         * what the shadow saw.
         */
        static final AtomicInteger samples = new AtomicInteger();
        /**
         * Samples whose magnitude is above 1000, counted to tell the tone apart from silence.
         */
        static final AtomicInteger loud = new AtomicInteger();
        /**
         * The number of native releases, compared before and after a single playback.
         */
        static final AtomicInteger released = new AtomicInteger();

        @Implementation
        protected void native_release() {
            released.incrementAndGet();
        }

        @Implementation
        protected int native_get_playback_rate() {
            return 8000;
        }

        @Implementation
        protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
            // Counts only the slice from off to off + size, and reports the whole size as written.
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
            // The read position in the tone. Each read hands out up to n samples until all 8100
            // are gone; after that it returns 0.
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
        // start() returns true at once; the finished message comes later through onRecordFinish.
        assertTrue(recorder.start());
        assertTrue(recorded.await(10, TimeUnit.SECONDS));

        // 50 whole frames and one padded frame of 20 ms, then the trailer
        File file = message[0].getFile();
        // 8100 samples are 50 frames of 160 plus 100 left over, padded to a 51st frame. That gives
        // 51 × 20 ms = 1020 ms, and 51 × 32 + 5 = 1637 bytes including the trailer.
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
        // FrameReader reports frames in batches through onFrame, then calls onEnd once the file is
        // done.
        new FrameReader(file, new FrameReader.FrameListener() {
            public void onEnd() {
                read.countDown();
            }

            public void onFrame(byte[] data, int offset, int length) {
                // offset carries the bytes, length the frames
                assertEquals(length * 32, offset);
                frames.addAndGet(length);
            }
        }).start();
        assertTrue(read.await(10, TimeUnit.SECONDS));
        // All 51 frames are reported, the padded one included.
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
        // Polls for up to 10 s. Each pass idles the main looper so that work posted to it runs
        // before onComplete is checked again.
        while (!events[1] && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events[0] && events[1]);
        // 8 samples a millisecond, most of them sound
        assertEquals(message[0].getDuration() * 8, PlayedAudioTrack.samples.get());
        // The tone peaks at 8000, so most of its 8160 samples are above 1000; a track fed silence
        // would fail here.
        assertTrue(PlayedAudioTrack.loud.get() > 4000);
    }

    @Test
    public void readerAndPlayerLetGoOfTheirFileAndTrack() throws Exception {
        // Ten silent frames with the trailer after them, built by amrFile.
        File file = amrFile(10);
        final CountDownLatch read = new CountDownLatch(1);
        FrameReader reader = new FrameReader(file, new FrameReader.FrameListener() {
            public void onEnd() {
                read.countDown();
            }

            public void onFrame(byte[] data, int offset, int length) {
            }
        });
        assertTrue(reader.start());
        assertTrue(read.await(10, TimeUnit.SECONDS));
        long deadline = System.currentTimeMillis() + 5000;
        // The stream may close a little after onEnd, so the check polls for up to 5 s until the
        // descriptor is no longer valid.
        while (reader.stream.getFD().valid() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(reader.stream.getFD().valid());

        final boolean[] done = {false};
        AudioPlayer.getInstance().setListener(new PlaybackListener() {
            public void onProgress(float currentWriteTime) {
            }

            public void onStart() {
            }

            public void onComplete() {
                done[0] = true;
            }

            public void onError() {
            }
        });
        // A snapshot of the release count, so that one playback must add exactly one release.
        int released = PlayedAudioTrack.released.get();
        AudioPlayer.getInstance().play(file.getAbsolutePath(), false);
        // Uses the same deadline base as the reader wait, which allows up to 15 s in total.
        while (!done[0] && System.currentTimeMillis() < deadline + 10000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(released + 1, PlayedAudioTrack.released.get());
        // stopping after the end is harmless
        AudioPlayer.getInstance().stop();
        // the other case counts its own samples
        PlayedAudioTrack.samples.set(0);
        PlayedAudioTrack.loud.set(0);
    }

    @Test
    public void recorderEndsWhenItsFileCannotBeMade() throws Exception {
        // a plain file where the voice folder belongs
        File dir = StoragePaths.getVoiceDir();
        // Empties the folder first, since a directory that still holds files cannot be deleted.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // Deleting the folder and creating a file of the same name must both succeed, or the case
        // would prove nothing.
        assertTrue(dir.delete() && dir.createNewFile());
        // Two callbacks in total, from onRecordFinish or onRecordError in any mix, must arrive
        // within 10 s.
        final CountDownLatch ended = new CountDownLatch(2);
        VoiceRecorder recorder = new VoiceRecorder(RuntimeEnvironment.getApplication(), 0, 0);
        recorder.setListener(new VoiceRecorder.RecorderListener() {
            public void onRecordReady(VoiceMessage timer) {
            }

            public void onRecordProgress(VoiceMessage timer, int encodedFrames, int timerCountDown) {
            }

            public void onRecordCancel() {
            }

            public void onRecordFinish(VoiceMessage timer) {
                ended.countDown();
            }

            public void onRecordError() {
                ended.countDown();
            }
        });
        try {
            // start() still returns true; the failure shows only through the callbacks.
            assertTrue(recorder.start());
            assertTrue(ended.await(10, TimeUnit.SECONDS));
        } finally {
            // The plain file is removed however the case ends.
            dir.delete();
        }
    }

    @Test
    public void uploadThatCannotGoOnAfterItsFirstChunkFails() throws Exception {
        // the server takes the first chunk, then cannot tell how much it holds
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.getRequestBody().readAllBytes();
                byte[] b = "{\"FileID\":\"f1\"}".getBytes();
                // Only a path ending in "UploadFile" gets 200; every other path gets 500, each
                // with the same FileID body.
                ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("UploadFile") ? 200 : 500, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            }
        });
        http.start();
        // serverUrl is static and shared, so its old value is kept here and restored in finally.
        String serverUrl = AppConfig.serverUrl;
        AppConfig.serverUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            VoiceMessage voice = new VoiceMessage();
            // 200 frames, which is 6400 bytes plus the 5-byte trailer.
            voice.setFile(amrFile(200));
            final boolean[] result = {true};
            final CountDownLatch done = new CountDownLatch(1);
            UploadQueue.getInstance().enqueue(voice, new UploadQueue.UploadCallback() {
                public void onResult(boolean success, VoiceMessage mesg) {
                    result[0] = success;
                    done.countDown();
                }
            });
            // The callback must come within 20 s and report failure.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertFalse(result[0]);
        } finally {
            AppConfig.serverUrl = serverUrl;
            http.stop(0);
        }
    }

    /** A finished recording of this many silent frames, then the trailer. */
    private static File amrFile(int frames) throws IOException {
        File file = File.createTempFile("voice", ".amr");
        byte[] data = new byte[frames * 32];
        // Only the first byte of each 32-byte frame is set, to 0x3C; the rest stays zero.
        for (int i = 0; i < data.length; i += 32) {
            data[i] = 0x3C;
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.write("#!AMR".getBytes());
        out.close();
        return file;
    }
}
