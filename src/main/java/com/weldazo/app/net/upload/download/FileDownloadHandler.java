/*
 * Streams an HTTP response body into the file at the path given at construction, with setResId
 * adding the ResID request parameter beforehand. onEntity copies the entity content to that file
 * in 2046-byte chunks and returns true once the data is flushed. On any exception it deletes the
 * partial file and returns false, and both streams are closed in finally.
 */
package com.weldazo.app.net.upload.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

import com.weldazo.app.net.upload.UploadCallback;
import com.weldazo.image.util.Logger;

public class FileDownloadHandler extends AuthRequest implements UploadCallback {

	String filePath;

	public FileDownloadHandler(String filePath) {
		super("newGetRes");
		this.filePath = filePath;
	}

	public void setResId(String resid) {
		putResId(resid);
	}

	private void putResId(String resID) {
		addParam("ResID", resID);
	}

	@Override
	public boolean isEncrypted() {
		return false;
	}

	@Override
	public boolean onEntity(HttpEntity entity) {
		File file = null;
		FileOutputStream fileOutputStream = null;
		InputStream inputStream = null;
		Logger.log("", "正在下载");
		try {
			inputStream = entity.getContent();
			file = new File(filePath);
			// FileOutputStream would create the file anyway, and an existing file is truncated,
			// not appended to.
			if (!file.exists()) {
				file.createNewFile();
			}
			fileOutputStream = new FileOutputStream(file);
			int b;
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					inputStream, 2046);
			byte[] buffer = new byte[2046];
			// read returns -1 at end of stream; only the b bytes actually read are written, so a
			// short final chunk is not padded.
			while ((b = bufferedInputStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, b);
			}
			fileOutputStream.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null) {
				file.delete();
			}

			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					if (file != null) {
						file.delete();
					}

				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					if (file != null) {
						file.delete();
					}

				}
			}
		}
	}

}
