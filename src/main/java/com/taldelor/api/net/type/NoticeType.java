package com.taldelor.api.net.type;

/**
 * Server notice types; the ordinal goes on the wire.
 */
public enum NoticeType {
    /**
     * The only constant, so it is sent as 0.
     */
    ENT_NOTICE
}
