/*
 * Reasons a recording can fail or be aborted, passed to RecordStateListener.
 */
package com.weldazo.voice.callback;

public enum RecordError {
    TIMEOUT,
    VERIFY_FAILED,
    FORCE_LOGOUT,
    NETWORK_DISCONNECT
}
