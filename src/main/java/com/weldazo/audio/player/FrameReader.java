/*
 * Reads AMR frames from an existing file on a new thread and passes each batch to a FrameListener,
 * then calls onEnd. The file is opened in wait mode; a read of zero frames sleeps 100 ms and
 * retries, a negative count or a read error ends the loop, and the stream is closed last.
 */
package com.weldazo.audio.player;

import com.amr.codec.AmrFrameReader;
import com.weldazo.image.util.Logger;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FrameReader implements Runnable{

    final static String TAG = FrameReader.class.getSimpleName();

    File file;
    FrameListener listener;
    FrameFile stream;

    /**
     * Throws FileNotFoundException when the file is null or absent, so run() can rely on a file
     * being set.
     */
    public FrameReader(File file, FrameListener listener) throws FileNotFoundException {
        if(file != null && file.exists())
        {
            this.file = file;
            this.listener = listener;
        }else
        {
            throw  new FileNotFoundException();
        }
    }

    /**
     * Returns false without starting a thread if the file has vanished since construction; each
     * successful call starts another reader thread.
     */
    public boolean start()
    {
        boolean ret = false;
        if(file != null && file.exists()) {
            ret = true;
            new Thread(this).start();
        }
        return ret;
    }

    @Override
    public void run() {
        try {
            stream = new AmrFrameReader(file, "r", true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onEnd();
            }
            return;
        }

        // r[0]: number of frames read (negative at the end), r[1]: number of bytes read
        int[] r = new int[2];
        byte[] buffer = new byte[256];

        // With no listener the stream is opened and closed without reading.
        if (listener != null) {
            int sendFrame = 0;
            while (listener != null) {
                try {
                    r = stream.readFrame(buffer, 0, buffer.length);
                } catch (EOFException eof) {
                    eof.printStackTrace();
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
                if(r[0] < 0 )
                    break;
                // Zero frames: wait 100 ms, then read again.
                if ( listener == null ||r[0] <= 0 ) { //sleep
                    synchronized (this) {
                        try {
                            wait(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }else
                {
                    sendFrame += r[0];
                    // r[1] is the byte count of the frames at the start of buffer; r[0] is the
                    // frame count.
                    listener.onFrame(buffer, r[1], r[0]);
                }
            }
            // Exceptions from onEnd are swallowed so the stream below still gets closed.
            try {
                Logger.debug(TAG, "send stop");
                if(listener != null) {
                    listener.onEnd();
                }
                Logger.debug(TAG, "send frames : " + (sendFrame));
            }catch (Exception e){
            }
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface FrameListener
    {
        public void onEnd();

        public void onFrame(byte[] data, int length, int frames);
    }
}
