/*
 * Base checked exception of the SDK, carrying only a message.
 */
package com.weldazo.cssdk.main.exception;

public class CSException extends Exception {
	public CSException(String message) {
		super(message);
	}
}
