/*
 * Checked SDK exception declared by init and bindAccount, with a message.
 */
package com.weldazo.cssdk.main.exception;

public class CSInitialException extends CSException {
	public CSInitialException(String message) {
		super(message);
	}
}
