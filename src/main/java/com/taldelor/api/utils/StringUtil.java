/*
 * Converts between strings and bytes with UTF-8 fixed, so results do not depend on the platform's
 * default charset, and adds null helpers.
 */
package com.taldelor.api.utils;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 string helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String getString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String getString(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String s) {
        // A null string throws NullPointerException here; callers can pass it through escapeNull
        // first.
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String escapeNull(String s) {
        return s == null ? "" : s;
    }
}
