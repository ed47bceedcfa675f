/*
 * Checked SDK exception declared by init and releaseCS, with a message.
 */
package com.weldazo.cssdk.main.exception;

public class CSUnValidateOperationException extends CSException {
	public CSUnValidateOperationException(String message) {
		super(message);
	}
}
