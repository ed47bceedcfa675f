/*
 * Picks a target's kind by its runtime class. Null or any other TaldelorTargetable gives
 * TALDELOR_UNKNOWN.
 */
package com.taldelor.api.bean;

/**
 * The kind of a message or talk target.
 */
public enum TaldelorTargetType {
    TALDELOR_ROOM, TALDELOR_USER, TALDELOR_UNKNOWN;

    public static TaldelorTargetType getTargetType(TaldelorTargetable target) {
        if (target instanceof TaldelorRoom) {
            return TALDELOR_ROOM;
        }
        if (target instanceof TaldelorUser) {
            return TALDELOR_USER;
        }
        return TALDELOR_UNKNOWN;
    }
}
