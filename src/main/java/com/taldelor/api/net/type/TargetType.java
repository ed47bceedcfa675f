package com.taldelor.api.net.type;

/**
 * Targets of a server-info packet; the ordinal goes on the wire.
 */
public enum TargetType {
    /**
     * Sent as 0; add new targets after it.
     */
    ROOM
}
