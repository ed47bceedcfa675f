package com.weldazo.message.model;

/**
 * Small image message: the content is the JPEG itself.
 */
public class SmallImageMessage extends Message {
	public SmallImageMessage() {
		// Sets the type at construction, and fromCursor sets the same type again from the row.
		setType(MessageType.SMALL_IMAGE);
	}
}
