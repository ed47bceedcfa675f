package com.weldazo.audio.player;

import com.amr.codec.AmrCodecImpl;
import com.amr.codec.AmrFrameReader;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * AMR codec: 8 kHz PCM in 160-sample blocks, one AMR storage frame (20 ms) each. The coding is
 * done by an AmrCodecImpl, made on first use; AmrCodecImpl itself overrides every coding method.
 */
public class AmrCodec extends AudioCodec {

    private AmrCodec impl;

    @Override
    public void init() {
    }

    @Override
    public FrameFile open(File file, String mode, boolean isWait) throws FileNotFoundException {
        return new AmrFrameReader(file, mode, isWait);
    }

    /**
     * Decodes numOfFrames frames starting at in[0], 160 samples each at out[offset + 160 * i].
     */
    @Override
    public int decode(byte[] in, short[] out, int offset, int numOfFrames) {
        return getImpl().decode(in, out, offset, numOfFrames);
    }

    public void setEffect(int pitch, float tempo) {
        getImpl().setEffect(pitch, tempo);
    }

    /**
     * Encodes samples from in[inOffset] into out[outOffset]; returns {frames, bytes}. Less than
     * one frame is kept back unless last is not 0, which pads it to a whole frame.
     */
    public short[] encode(short[] in, int inOffset, byte[] out, int samples, int outOffset, int last) {
        return getImpl().encode(in, inOffset, out, samples, outOffset, last);
    }

    public void release() {
        // Locks the same monitor as getImpl, so release and lazy creation cannot interleave.
        synchronized (this) {
            if (impl != null) {
                impl.release();
                impl = null;
            }
        }
    }

    private synchronized AmrCodec getImpl() {
        if (impl == null) {
            // Created under the instance monitor, so concurrent first calls share one instance.
            // After release, the next call creates a new one.
            impl = new AmrCodecImpl();
        }
        return impl;
    }
}
