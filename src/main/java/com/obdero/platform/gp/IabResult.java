package com.obdero.platform.gp;

/**
 * Result of an in-app billing operation: the billing response code (0 is success, negative codes
 * are IabHelper's own errors) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is appended to the message, so "User canceled." with -1005 reads "User
        // canceled. (response: -1005)".
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    /**
     * Only 0 counts as success; every other code, negative or not, is a failure.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + mMessage;
    }
}
