/*
 * Reports a recording's outcome: success, cancel, or a failure or abort that carries a
 * RecordError.
 */
package com.weldazo.voice.callback;

public interface RecordStateListener {
    void onSuccess();
    void onFailure(RecordError result);
    void onCancel();
    void onAbort(RecordError result);
}
