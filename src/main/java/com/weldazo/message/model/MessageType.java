package com.weldazo.message.model;

/**
 * Message kinds; the ordinal is the value stored in the database and sent on the wire, so the order
 * must not change.
 */
public enum MessageType {
	TEXT,
	VOICE,
	SMALL_IMAGE,
	BIG_IMAGE,
	VOICE_FILE,
	UNKNOWN
}
