/*
 * Extends a multipart entity so that writing it reports a running byte count. writeTo wraps the
 * caller's stream in a new ProgressOutputStream, whose writes forward to the real stream and then
 * pass the total so far to the listener, on whichever thread is writing.
 */
package com.weldazo.app.net.upload;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressRequestEntity extends MultipartEntity {

	public interface ProgressListener {
		void onProgress(long progress);
	}

	public static class ProgressOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long bytesWritten;

		public ProgressOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.bytesWritten = 0;
		}

		/**
		 * Overridden so a chunk goes to the wrapped stream in one call and is reported once,
		 * instead of FilterOutputStream's default of one write per byte.
		 */
		@Override
		public void write(byte[] buffer, int off, int len) throws IOException {
			out.write(buffer, off, len);
			bytesWritten += len;
			listener.onProgress(bytesWritten);
		}

		@Override
		public void write(int oneByte) throws IOException {
			out.write(oneByte);
			bytesWritten++;
			listener.onProgress(bytesWritten);
		}

	}

	private final ProgressListener listener;

	public ProgressRequestEntity(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new ProgressOutputStream(outstream, listener));
	}

}
