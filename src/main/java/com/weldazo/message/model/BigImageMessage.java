/*
 * A big-image message that carries a remote resource URL, an optional local file and thumbnail
 * bytes. getContent packs the URL and thumbnail into one payload through ImageUtils.buildPacket.
 */
package com.weldazo.message.model;

import com.weldazo.image.util.ImageUtils;

import java.io.File;

public class BigImageMessage extends Message{
	private File file;
	private String resUrl;
	private byte[] thumbnail;
	
	public BigImageMessage(){
		setType(MessageType.BIG_IMAGE);
	}
	
	public String getResUrl() {
		return resUrl;
	}



	public void setResUrl(String resUrl) {
		this.resUrl = resUrl;
	}



	public File getFile() {
		return file;
	}



	public void setFile(File file) {
		this.file = file;
	}



	public byte[] getThumbnail() {
		return thumbnail;
	}



	public void setThumbnail(byte[] thumbData) {
		this.thumbnail = thumbData;
	}



	/**
	 * Any exception while building, including a null thumbnail, returns a 1-byte array instead.
	 */
	@Override
	public byte[] getContent() {
		byte[] bs;
		try {
			bs = ImageUtils.buildPacket(0,resUrl, thumbnail, thumbnail.length);
		} catch (Exception e) {
			bs = new byte[1];
		}
		return bs;
	}
}
