/*
 * Tests AmrCodec on a generated tone, together with the FrameFile reader it opens. encode turns
 * 160 samples into one 32-byte frame and returns the frame and byte counts; it keeps a leftover
 * tail for a later call unless told to pad it. decode turns frames back into samples within a
 * tolerance. readFrame returns whole frames only, as {frames, bytes}: {0, 0} means nothing
 * complete yet and {-1, -1} means the end. The end comes at the "#!AMR" trailer, at a cut final
 * frame, or after the wait timeout when the file is opened to follow growth.
 */
package com.weldazo.audio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import net.jalvovia.body.StreamBody;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AmrCodecTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AmrCodec codec = new AmrCodec();

    /**
     * A 100 Hz tone sampled 8000 times a second with a peak of 8000; VoiceRecorderTest reuses it
     * as microphone input.
     */
    static short[] sine(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * 100 * i / 8000.0));
        }
        return s;
    }

    /** n encoded frames of 32 bytes each. */
    private byte[] frames(int n) {
        byte[] out = new byte[n * 32];
        // n × 160 samples fill exactly n frames, so nothing is held back.
        codec.encode(sine(n * 160), 0, out, n * 160, 0, 0);
        return out;
    }

    private void append(File f, byte[] b, int from, int to) throws Exception {
        // Opens in append mode, so each call adds bytes from..to at the end of the file.
        try (FileOutputStream o = new FileOutputStream(f, true)) {
            o.write(b, from, to - from);
        }
    }

    @Test
    public void roundTripKeepsLengthAndFrameFormat() {
        short[] pcm = sine(1000);
        byte[] out = new byte[1024];
        // 1000 samples are 6 frames of 160 plus 40 left over, and 6 frames make 192 bytes.
        short[] whole = codec.encode(pcm, 0, out, pcm.length, 0, 0);
        // 40 samples are left for the next call; the last call pads them to a frame
        assertArrayEquals(new short[]{6, 6 * 32}, whole);
        // The last 40 samples start at 960 and are written after the first 192 bytes; the final
        // argument 1 pads them to one whole frame.
        assertArrayEquals(new short[]{1, 32}, codec.encode(pcm, 960, out, 40, 6 * 32, 1));
        for (int f = 0; f < 7; f++) {
            // header 0x3C: frame type 7, 31 bytes follow
            assertEquals(0x3C, out[f * 32] & 0xFF);
        }

        short[] back = new short[7 * 160];
        // Seven frames decode to 1120 samples, and each of the first 1000 must lie within 512 of
        // the input.
        assertEquals(7 * 160, codec.decode(out, back, 0, 7));
        for (int i = 0; i < pcm.length; i++) {
            assertEquals(pcm[i], back[i], 512);
        }
    }

    @Test
    public void readerStopsAtTrailerOrAtEndOfFile() throws Exception {
        File f = tmp.newFile();
        append(f, frames(10), 0, 320);
        append(f, "#!AMR".getBytes(), 0, 5);
        FrameFile in = codec.open(f, "r", false);
        byte[] buf = new byte[256];
        // whole frames only, under the 256 bytes a frame packet can hold
        assertArrayEquals(new int[]{7, 224}, in.readFrame(buf, 0, 256));
        assertArrayEquals(new int[]{3, 96}, in.readFrame(buf, 0, 256));
        assertArrayEquals(new int[]{-1, -1}, in.readFrame(buf, 0, 256));
        in.close();

        // no trailer and not waiting: a cut last frame ends the file
        File g = tmp.newFile();
        append(g, frames(3), 0, 80);
        in = codec.open(g, "r", false);
        // 80 bytes hold 2 whole frames and 16 bytes of a third, which is dropped.
        assertArrayEquals(new int[]{2, 64}, in.readFrame(buf, 0, 256));
        assertArrayEquals(new int[]{-1, -1}, in.readFrame(buf, 0, 256));
        in.close();
    }

    @Test
    public void waitingReaderFollowsGrowingFile() throws Exception {
        File f = tmp.newFile();
        byte[] data = frames(3);
        append(f, data, 0, 40);
        FrameFile in = codec.open(f, "r", true);
        byte[] buf = new byte[256];
        // 40 bytes give one frame and 8 spare bytes; {0, 0} says more may still come.
        assertArrayEquals(new int[]{1, 32}, in.readFrame(buf, 0, 256));
        assertArrayEquals(new int[]{0, 0}, in.readFrame(buf, 0, 256));
        append(f, data, 40, 96);
        assertArrayEquals(new int[]{2, 64}, in.readFrame(buf, 0, 256));
        // The 8 held bytes and the appended ones make frames 2 and 3, which are bytes 32 to 96 of
        // the data.
        assertArrayEquals(Arrays.copyOfRange(data, 32, 96), Arrays.copyOf(buf, 64));
        // a trailer still being written is waited for too
        append(f, "#!AMR".getBytes(), 0, 3);
        assertArrayEquals(new int[]{0, 0}, in.readFrame(buf, 0, 256));
        append(f, "#!AMR".getBytes(), 3, 5);
        assertArrayEquals(new int[]{-1, -1}, in.readFrame(buf, 0, 256));
        in.close();

        // a file that stops growing ends after the timeout
        in = codec.open(tmp.newFile(), "r", true);
        // The file is empty and never grows, so the reader returns {0, 0} at first and the end
        // once 150 ms have passed the 100 ms timeout.
        in.timeoutMs = 100;
        assertArrayEquals(new int[]{0, 0}, in.readFrame(buf, 0, 256));
        Thread.sleep(150);
        assertArrayEquals(new int[]{-1, -1}, in.readFrame(buf, 0, 256));
        in.close();
    }

    @Test
    public void streamBodyWithoutLengthSendsEveryFrame() throws Exception {
        File f = tmp.newFile();
        byte[] data = frames(50);
        append(f, data, 0, data.length);
        append(f, "#!AMR".getBytes(), 0, 5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No length is given, so StreamBody reads until the end; the output is all 50 frames (1600
        // bytes) without the trailer.
        new StreamBody(codec.open(f, "r", false), "audio/amr", f.getName()).writeTo(out);
        assertArrayEquals(data, out.toByteArray());
    }
}
