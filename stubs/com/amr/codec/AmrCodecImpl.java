/*
 * Stand-in for the AMR-NB codec com.amr.codec.AmrCodecImpl (a native encoder/decoder). It writes
 * well-formed AMR storage frames (header 0x3C = frame type 7, 31 payload bytes, 20 ms each) but
 * its payload is not AMR: 31 evenly spaced 8-bit samples of the 160-sample block, interpolated
 * back on decoding. Effects (pitch, tempo) are not applied.
 */
package com.amr.codec;

import com.weldazo.audio.player.AmrCodec;

import java.util.Arrays;

public class AmrCodecImpl extends AmrCodec {

    static final int SAMPLES = 160;

    static final int HEADER = 0x3C;

    static final int[] SIZES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};

    @Override
    public void setEffect(int pitch, float tempo) {
    }

    @Override
    public short[] encode(short[] in, int inOffset, byte[] out, int samples, int outOffset, int last) {
        int whole = samples / SAMPLES;
        int rest = samples % SAMPLES;
        // a last call pads the remainder to one more frame
        int frames = whole + (last != 0 && rest > 0 ? 1 : 0);
        int o = outOffset;
        short[] block = new short[SAMPLES];
        int size = SIZES[(HEADER >> 3) & 0xF];
        for (int f = 0; f < frames; f++) {
            int n = f < whole ? SAMPLES : rest;
            Arrays.fill(block, (short) 0);
            System.arraycopy(in, inOffset + f * SAMPLES, block, 0, n);
            out[o++] = (byte) HEADER;
            for (int i = 0; i < size; i++) {
                out[o++] = (byte) (block[i * (SAMPLES - 1) / (size - 1)] >> 8);
            }
        }
        return new short[]{(short) frames, (short) (o - outOffset)};
    }

    @Override
    public int decode(byte[] in, short[] out, int offset, int numOfFrames) {
        int p = 0;
        for (int f = 0; f < numOfFrames; f++) {
            int size = SIZES[(in[p++] >> 3) & 0xF];
            int base = offset + f * SAMPLES;
            for (int j = 0; j < SAMPLES; j++) {
                int v = 0;
                if (size > 1) {
                    // sample j lies between the kept samples i and i + 1
                    int i = Math.min(j * (size - 1) / (SAMPLES - 1), size - 2);
                    int x0 = i * (SAMPLES - 1) / (size - 1);
                    int x1 = (i + 1) * (SAMPLES - 1) / (size - 1);
                    v = ((in[p + i] << 8) * (x1 - j) + (in[p + i + 1] << 8) * (j - x0)) / (x1 - x0);
                }
                out[base + j] = (short) v;
            }
            p += size;
        }
        return numOfFrames * SAMPLES;
    }

    @Override
    public void release() {
    }
}
