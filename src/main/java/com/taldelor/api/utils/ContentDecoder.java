package com.taldelor.api.utils;

import android.util.Base64;

/**
 * Decodes message contents sent as Base64 text (chat history).
 */
public final class ContentDecoder {

    private ContentDecoder() {
    }

    public static byte[] decode(String content) {
        // Malformed Base64 makes Android's decoder throw IllegalArgumentException.
        return Base64.decode(content, Base64.DEFAULT);
    }
}
