package com.weldazo.a.a.packet;

/**
 * Looks up a message kind by id and hands out its body template.
 */
public interface Message2 {
	Message2 forId(int msgId);

	Packet getBody();
}
