/*
 * Stand-in for the AMR frame reader com.amr.codec.AmrFrameReader of the AMR-NB codec library. It
 * reads whole AMR storage frames (header byte + the frame type's payload, no "#!AMR\n" file
 * header) from the file pointer and stops at the 5-byte "#!AMR" trailer the recorder and the
 * downloader write. When asked to wait, it follows a growing file until it stops growing for
 * timeoutMs.
 */
package com.amr.codec;

import com.weldazo.audio.player.FrameFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AmrFrameReader extends FrameFile {

    static final byte[] TRAILER = "#!AMR".getBytes();

    private boolean ended = false;
    private long lastLength = -1;
    private long lastGrowth;

    public AmrFrameReader(File file, String mode, boolean isWait) throws FileNotFoundException {
        super(file, mode, isWait);
        lastGrowth = System.currentTimeMillis();
    }

    /**
     * Reads whole frames into output[readPosition...], fewer than cap bytes in all. Returns
     * {frames, bytes}; {0, 0} while waiting for more of a growing file; {-1, -1} at the trailer,
     * at the end of a file not waited for, or when a waited file stopped growing.
     */
    @Override
    public int[] readFrame(byte[] output, int readPosition, int cap) throws IOException {
        if (ended) {
            return new int[]{-1, -1};
        }
        long start = getFilePointer();
        int n = read(output, readPosition, Math.min(cap - 1, output.length - readPosition));
        if (n < 0) {
            n = 0;
        }
        int frames = 0;
        int used = 0;
        while (used < n) {
            int h = output[readPosition + used] & 0xFF;
            if (h == TRAILER[0] && isTrailer(output, readPosition + used, n - used)) {
                // a trailer not yet whole is waited for like a partial frame
                ended = n - used >= TRAILER.length;
                break;
            }
            int size = 1 + AmrCodecImpl.SIZES[(h >> 3) & 0xF];
            if (used + size > n) {
                break;
            }
            used += size;
            frames++;
        }
        seek(start + used);
        if (frames > 0) {
            return new int[]{frames, used};
        }
        if (ended) {
            return new int[]{-1, -1};
        }
        if (!waiting) {
            ended = true;
            return new int[]{-1, -1};
        }
        // nothing whole yet: wait while the file keeps growing
        long length = length();
        long now = System.currentTimeMillis();
        if (length != lastLength) {
            lastLength = length;
            lastGrowth = now;
        } else if (now - lastGrowth >= timeoutMs) {
            ended = true;
            return new int[]{-1, -1};
        }
        return new int[]{0, 0};
    }

    /**
     * Whether the bytes at pos begin the trailer (all of it, or as much as has been read).
     */
    private static boolean isTrailer(byte[] b, int pos, int available) {
        for (int i = 0; i < TRAILER.length && i < available; i++) {
            if (b[pos + i] != TRAILER[i]) {
                return false;
            }
        }
        return true;
    }
}
