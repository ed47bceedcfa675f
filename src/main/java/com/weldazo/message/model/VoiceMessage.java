/*
 * A voice message holding a resource id, a duration, an optional local file and download settings.
 * DatabaseManager stores the id in res_url, the duration in time and the file path in filepath.
 * Message.fromCursor reads back the progress from pro only for VOICE_FILE rows.
 */
package com.weldazo.message.model;

import java.io.File;

public class VoiceMessage extends Message {
	private String resId;
	private long duration;
	private File file;
	/**
	 * No shown code writes this value to the database, so it is lost when the message is reloaded.
	 */
	private int downloadMethod = 0;
	private int downloadProgress = 0;

	public VoiceMessage() {
		setType(MessageType.VOICE);
	}

	public File getFile() {
		return file;
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resID) {
		this.resId = resID;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getDownloadMethod() {
		return downloadMethod;
	}

	public void setDownloadMethod(int method) {
		this.downloadMethod = method;
	}

	public void setFile(File resFile) {
		this.file = resFile;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downProgress) {
		this.downloadProgress = downProgress;
	}
}
