package com.taldelor.api.utils;

/**
 * Time helpers.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Returns the current time in milliseconds.
     */
    public static long getCurrentTime() {
        // Wall-clock time, so it jumps if the device clock is changed.
        return System.currentTimeMillis();
    }
}
