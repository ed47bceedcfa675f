/*
 * Lets a message id be resolved to its type and template body.
 */
package com.weldazo.app.packet;

public interface MessageId {
	MessageId forId(int msgId);

	Packet getBody();
}
