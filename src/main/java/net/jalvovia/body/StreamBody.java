/*
 * Streams a FrameFile as a binary multipart body. writeTo seeks to the start position and copies
 * 1024-byte frame reads until the source reports end or the byte limit is passed, then flushes and
 * closes the source in all cases. The counters from the copy stay readable afterwards.
 */
package net.jalvovia.body;

import com.weldazo.audio.player.FrameFile;
import com.weldazo.image.util.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class StreamBody extends MimeBody{
	private final FrameFile source;
	private final String fileName;
	private long position;
	// -1 sends the whole stream
	private long length = -1;
	private int lastRead;
	private int bytesSent = 0;

	public StreamBody(final FrameFile in, final String mimeType, final String fileName) {
        super(mimeType);
        if (in == null) {
            throw new IllegalArgumentException("Input stream may not be null");
        }
        this.source = in;
        this.fileName = fileName;
    }
	
	/**
	 * Only this constructor sets a start position and a byte limit; the other starts at 0 and
	 * sends everything.
	 */
	public StreamBody(final FrameFile in, final String fileName, long position, long length) {
		this(in, "application/octet-stream", fileName);
		this.position = position;
		this.length = length;
	}
	
	@Override
	public void writeTo(final OutputStream outs) throws IOException {
		if (outs == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
		
		try {
			source.seek(position);
			
			byte[] tmp = new byte[1024];
			int totalSend = 0;
			// [0] is the number of frames read, [1] the number of bytes (-1 at the end)
			int[] frameAndRead;
			while (true) {
				frameAndRead = source.readFrame(tmp, 0, 1024);
				if (frameAndRead[1] == -1) {
					break;
				}
				outs.write(tmp, 0, frameAndRead[1]);
				totalSend += frameAndRead[0];
				bytesSent += frameAndRead[1];
				
				// The limit is checked after the write, so the last chunk can take the total past
				// length. For example, with length 1500 and full 1024-byte reads, copying stops
				// after 2048 bytes.
				if (length != -1 && (bytesSent > length)) {
					break;
				}
				// A zero-byte read waits 50 ms and then reads again. An interrupt restores the
				// flag and aborts with InterruptedIOException.
				if (frameAndRead[1] == 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						throw new InterruptedIOException();
					}
				}
			}
			
			outs.flush();
			lastRead = frameAndRead[1];
			Logger.log("", "send frames : " + totalSend);
		} finally {
			source.close();
		}
	}

	@Override
	public String getTransferEncoding() {
        return "binary"; 
    }
	
	@Override
	public String getCharset() {
		return null;
	}

	@Override
	public long getContentLength() {
		// -1 reports the size as unknown.
		return -1;
	}
	
	@Override
	public String getFilename() {
        return this.fileName;
    }
	
	public int getLastRead() {
		return lastRead;
	}
	
	public int getBytesSent() {
		return bytesSent;
	}
	
}
