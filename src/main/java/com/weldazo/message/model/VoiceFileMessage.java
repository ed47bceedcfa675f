/*
 * A voice message whose content bytes are the resource id encoded through StringCodec. Setting the
 * content replaces the id, and reading the content re-encodes it.
 */
package com.weldazo.message.model;

import com.weldazo.image.util.StringCodec;

public class VoiceFileMessage extends VoiceMessage {
	 public VoiceFileMessage(){
		 setType(MessageType.VOICE_FILE);
	 }
	 
	 @Override
	 public void setContent(byte[] resId) {
		 setResId(StringCodec.bytesToString(resId));
	 }
	 
	 @Override
	 public byte[] getContent() {
		 return StringCodec.stringToBytes(getResId());
	 }
}
