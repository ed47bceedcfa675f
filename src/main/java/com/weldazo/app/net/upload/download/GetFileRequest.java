/*
 * Downloads a file by FileID with an explicit uid and ukey. It copies the body frame by frame as
 * AMR audio into filePath and reports the file and a duration through onFileSaved, which
 * subclasses can override. Each frame's header byte is written unchanged and selects its payload
 * length from amrFrameSizes. onSuccess does nothing, and onError starts one new async request to
 * AppConfig.serverUrl.
 */
package com.weldazo.app.net.upload.download;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import com.weldazo.app.net.upload.HttpTask;
import com.weldazo.app.net.upload.UploadCallback;
import com.weldazo.voice.callback.AppConfig;

public class GetFileRequest extends AuthRequest implements UploadCallback {


	String fileId;
	/**
	 * 文件保存位置
	 */
	String filePath;

	public GetFileRequest (String uid,String ukey,String filePath) {
		super("GetFile" ,uid, ukey);
		this.filePath = filePath;
	}

	public void setFileId (String id) {
		storeFileId(id);
	}

	private void storeFileId(String id) {
		addParam("FileID", id);
		fileId = id;
	}

	@Override
	public boolean onEntity(HttpEntity entity) {
		InputStream stream = null;
		FileOutputStream out = null;
		try {
			stream = entity.getContent();
			BufferedInputStream bis = new BufferedInputStream(stream, 4096);
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			out = new FileOutputStream(file);

			DataInputStream in = new DataInputStream(bis);
			byte buffer[] = new byte[2046];
			int frames = 0;
			int size = 0;
			// each AMR frame: one header byte whose frame type selects the payload length
			for (int type; (type = in.read()) != -1;) {
				out.write(type);
				// Bits 3 to 6 give the frame type. For example, 0x3C >> 3 is 7, and 7 & 0xf is 7,
				// which selects 31 payload bytes.
				type = type >> 3;
				type = type & 0xf;
				size = amrFrameSizes[type];
				try {
					in.readFully(buffer, 0, size);
					out.write(buffer, 0, size);
					frames ++;
				} catch (EOFException e) {
					// A truncated last frame ends the loop. Its header byte is already written,
					// but it is not counted.
					break;
				}
			}
			String magicString = "#!AMR";
			out.write(magicString.getBytes());
			out.flush();
			// The duration is frames times 20, so 50 whole frames report 1000.
			onFileSaved(file, frames*20);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure onFileSaved receives null and 0, yet onEntity still returns true, so
			// HttpTask does not retry.
			onFileSaved(null, 0);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	@Override
	public boolean onHeaders(Header[] allHeaders) {
		return super.onHeaders(allHeaders);
	}

	@Override
	public void onSuccess(int statusCode) {
	}

	/**
	 * Allows one re-request from onError. The new task is a separate HttpTask with its own three
	 * attempts.
	 */
	int retries = 1;
	@Override
	public void onError(int statusCode, String errorInfo) {
		if (retries > 0) {
			executeAt(AppConfig.serverUrl);
			retries --;
		}
	}

	public void onFileSaved(File file, int duration) {

	}

	static int[] amrFrameSizes = {
			12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0
	};

	public HttpTask executeAt (String url) {
		return super.executeAsync(url, this);
	}
}
