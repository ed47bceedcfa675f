/*
 * A text message whose content bytes are the text encoded through StringCodec. Both content
 * methods convert to and from the text field, so the base content field is never set.
 */
package com.weldazo.message.model;

import com.weldazo.image.util.StringCodec;

public class TextMessage extends Message{
	private String text;
	
	public TextMessage(){
		setType(MessageType.TEXT);
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public void setContent(byte[] content) {
		text = StringCodec.bytesToString(content);
	}
	
	@Override
	public byte[] getContent() {
		return StringCodec.stringToBytes(text);
	}
}
