package com.taldelor.api.net.type;

/**
 * Client platforms sent at login; the ordinal goes on the wire.
 */
public enum Platform {
    /**
     * Sent as 0; add new platforms after it.
     */
    ANDROID
}
