/*
 * The base chat message, holding the type, content bytes, date, customer service id and read or
 * received flags that are shared by every subclass. fromCursor rebuilds the right subclass from a
 * tbl_history row, choosing it by the stored type ordinal and then filling in the common columns.
 * Subclasses may override getContent and setContent, so the content field here is used only where
 * they do not.
 */
package com.weldazo.message.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

/**
 * The message data model
 *
 */
public class Message {
	private long id;
	private MessageType type;
	private byte[] content;

	private long date;
	private long customerServiceId;
	private boolean received;
	private boolean read;
	/**
	 * Protected, unlike the other flags, so subclasses can set it directly.
	 */
	protected boolean sending = false;
	private boolean pending = false;
	private boolean animated = false;

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isSending() {
		return sending;
	}

	public void setSending(boolean isSending) {
		this.sending = isSending;
	}

	public long getCustomerServiceId() {
		return customerServiceId;
	}

	public void setCustomerServiceId(long customerServiceID) {
		this.customerServiceId = customerServiceID;
	}

	public boolean isReceived() {
		return received;
	}

	public void setReceived(boolean isReceivedMsg) {
		this.received = isReceivedMsg;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean isRead) {
		this.read = isRead;
	}

	@Override
	public String toString() {
		return "Message [type=" + type + ", date=" + date
				+ ", customer service=" + customerServiceId + "]";
	}

	/**
	 * Reads columns by name, so the cursor must include all tbl_history columns that the chosen
	 * branch uses.
	 */
	public static Message fromCursor(Cursor cursor) throws Exception {
		Message message;
		MessageType msgType = MessageType.UNKNOWN;
		int index = cursor.getColumnIndex("type");
		int type = cursor.getInt(index);
		
		index = cursor.getColumnIndex("content");
		byte[] content = cursor.getBlob(index);
		// A null blob becomes a 1-byte array, so setContent never receives null from this method.
		if(content==null){
			content = new byte[1];
		}
		// Compares with the ordinals that insertMessage wrote. An ordinal that matches no branch
		// falls through to a plain Message.
		if (type == MessageType.SMALL_IMAGE.ordinal()) {
			message = new SmallImageMessage();
			message.setContent(content);
			msgType = MessageType.SMALL_IMAGE;
		} else if (type == MessageType.BIG_IMAGE.ordinal()) {
			BigImageMessage tmpMessage;
			message = tmpMessage = new BigImageMessage();
			index = cursor.getColumnIndex("res_url");
			String url = cursor.getString(index);
			
			index = cursor
					.getColumnIndex("filepath");
			String resFile = cursor.getString(index);
			
			tmpMessage.setResUrl(url);
			// For big images the content blob is the thumbnail, not the packet that getContent
			// builds.
			tmpMessage.setThumbnail(content);
			if(!TextUtils.isEmpty(resFile)){
				tmpMessage.setFile(new File(resFile));
			}
			
			msgType = MessageType.BIG_IMAGE;
		} else if (type == MessageType.TEXT.ordinal()) {
			TextMessage tmpMessage;
			message = tmpMessage = new TextMessage();
			tmpMessage.setContent(content);
			msgType = MessageType.TEXT;
		}else if (type == MessageType.VOICE_FILE.ordinal()) {
			VoiceMessage tmpMessage;
			message = tmpMessage = new VoiceMessage();
			tmpMessage.setContent(content);
			index = cursor.getColumnIndex("res_url");
			String url = cursor.getString(index);
			tmpMessage.setResId(url);
			
			index = cursor.getColumnIndex("pro");
			int progress = cursor.getInt(index);
			tmpMessage.setDownloadProgress(progress);
			
			index = cursor.getColumnIndex("time");
			long duration = cursor.getLong(index);
			tmpMessage.setDuration(duration);
			
			index = cursor.getColumnIndex("filepath");
			String resFile = cursor.getString(index);
			if(!TextUtils.isEmpty(resFile)){
				tmpMessage.setFile(new File(resFile));
			}
			
			msgType = MessageType.VOICE_FILE;
		}else if (type == MessageType.VOICE.ordinal()) {

		       VoiceMessage tmpMessage;
		       message = tmpMessage = new VoiceMessage();
		       
		       index = cursor.getColumnIndex("res_url");
		       String url = cursor.getString(index);
		       tmpMessage.setResId(url);
		       
		       index = cursor.getColumnIndex("time");
		       long duration = cursor.getLong(index);
		       tmpMessage.setDuration(duration);
		       
		       index = cursor.getColumnIndex("filepath");
		       String resFile = cursor.getString(index);
		       if(!TextUtils.isEmpty(resFile)){
		             tmpMessage.setFile(new File(resFile));
		       }
		       
		       msgType = MessageType.VOICE;

		} else {
			// msgType stays UNKNOWN here, so the later setType keeps UNKNOWN.
			message = new Message();
			message.setType(MessageType.UNKNOWN);
			message.setContent(content);
		}
		
		index = cursor
				.getColumnIndex("customerServiceID");
		long customerServiceID = cursor.getLong(index);
		index = cursor.getColumnIndex("date");
		long date = cursor.getLong(index);
		index = cursor
				.getColumnIndex("is_received_msg");
		int isReceivedMsg = cursor.getInt(index);
		index = cursor.getColumnIndex("is_read");
		int isRead = cursor.getInt(index);

		index = cursor.getColumnIndex("_id");
		int id = cursor.getInt(index);

		// Overwrites the type set by each subclass constructor with msgType, so the object's type
		// follows the stored value.
		message.setType(msgType);
		message.setId(id);
		message.setCustomerServiceId(customerServiceID);
		message.setDate(date);
		// Only the value 1 counts as true, and any other stored value reads as false.
		message.setReceived(isReceivedMsg == 1);
		message.setRead(isRead == 1);
		return message;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isAnimated() {
		return animated;
	}

	public void setAnimated(boolean isAnim) {
		this.animated = isAnim;
	}
}
