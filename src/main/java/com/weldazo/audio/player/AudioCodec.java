/*
 * Abstract decoder: the constructor calls the subclass's init(), open() yields a frame source, and
 * decode() turns frame bytes into samples.
 */
package com.weldazo.audio.player;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class AudioCodec {

    public AudioCodec() {
        init();
    }

    public abstract void init();

    public abstract FrameFile open(File file, String mode, boolean isWait) throws FileNotFoundException;


    public abstract int decode(byte[] in, short[] out, int offset, int numOfFrames);
}
