/*
 * Keeps one process-wide, lazily created list of registered message ID entries and turns a numeric
 * packet id into a response object. findPacket asks each entry's forId in registration order and
 * returns the copy() of the first match's body, or logs and returns null when none match. register
 * skips an entry already present by equals.
 */
package com.weldazo.app.net;

import com.weldazo.app.packet.MessageId;
import com.weldazo.protocol.response.BaseResponse;
import com.weldazo.image.util.Logger;

import java.util.ArrayList;

public class MessageRegistry {

	public static final String TAG = MessageRegistry.class.getSimpleName();

	private static MessageRegistry instance;

	ArrayList<MessageId> messageIds = new ArrayList<MessageId>();

	private MessageRegistry() {

	}

	public static MessageRegistry getInstance() {
		if (instance == null) {
			instance = new MessageRegistry();
		}
		return instance;
	}

	public BaseResponse findPacket(int id) {
		BaseResponse resp = null;
		if (messageIds != null) {
			for (MessageId message : messageIds) {
				MessageId found = message.forId(id);
				if (found != null) {
					resp = (BaseResponse) found.getBody().copy();
					return resp;
				}
			}
			Logger.error(TAG, "找不到对应的id");
		}
		return resp;
	}

	public void register(MessageId messageID) {
		if (!messageIds.contains(messageID)) {
			messageIds.add(messageID);
		}
	}

	public static synchronized void registerGlobal(MessageId messageID) {
		MessageRegistry registry = getInstance();
		registry.register(messageID);
	}

}
