package com.weldazo.app.net;

import com.weldazo.a.a.packet.Message2;
import com.weldazo.protocol.response.BaseResponse;
import com.weldazo.image.util.Logger;

import java.util.ArrayList;

/**
 * Maps wire ids to response prototypes; lookups return a copy so callers never share a prototype.
 */
public class MessageRegistry {

	public static final String TAG = MessageRegistry.class.getSimpleName();

	private static MessageRegistry instance;

	ArrayList<Message2> messageIds = new ArrayList<Message2>();

	private MessageRegistry() {

	}

	/**
	 * Lazy creation is unsynchronized here; registerGlobal is the synchronized path.
	 */
	public static MessageRegistry getInstance() {
		if (instance == null) {
			instance = new MessageRegistry();
		}
		return instance;
	}

	/**
	 * Returns null and logs an error when no registered id matches.
	 */
	public BaseResponse findPacket(int id) {
		BaseResponse resp = null;
		if (messageIds != null) {
			for (Message2 message : messageIds) {
				Message2 msgID = message.forId(id);
				if (msgID != null) {
					resp = (BaseResponse) msgID.getBody().copy();
					return resp;
				}
			}
			Logger.error(TAG, "找不到对应的id");
		}
		return resp;
	}

	public void register(Message2 messageID) {
		if (!messageIds.contains(messageID)) {
			messageIds.add(messageID);
		}
	}

	public static synchronized void registerGlobal(Message2 messageID) {
		MessageRegistry registry = getInstance();
		registry.register(messageID);
	}

}
