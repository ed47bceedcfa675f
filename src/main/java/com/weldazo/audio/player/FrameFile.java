/*
 * Abstract RandomAccessFile base whose subclasses read frames into a caller's byte buffer; it
 * holds a read cursor, a 60-second timeout value and a wait flag set by the constructor.
 */
package com.weldazo.audio.player;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class FrameFile extends RandomAccessFile {
    int cursor = 0;
    protected int timeoutMs = 60000;
    protected boolean waiting = false;

    public FrameFile(File file, String mode , boolean isWait) throws FileNotFoundException {
        super(file, mode);
        waiting = isWait;
    }

    public abstract int[] readFrame(byte[] output, int readPosition,
                                    int capacity) throws IOException, EOFException;
}
