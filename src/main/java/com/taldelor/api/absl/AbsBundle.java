package com.taldelor.api.absl;

import android.os.Bundle;

import java.io.Serializable;

/**
 * The library's settings, such as "taldelor.app.streamType", "taldelor_version",
 * "multi_message_class" and "taldelor.http.url" (the HTTP commands' base URL).
 */
public class AbsBundle {

    /**
     * Every setting is read through this wrapper, and each getter goes straight to the wrapped
     * Bundle.
     */
    private final Bundle bundle;

    public AbsBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Null when the key is absent.
     */
    public String getString(String key) {
        return bundle.getString(key);
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    public String getString(String key, String defaultValue) {
        return bundle.getString(key, defaultValue);
    }

    public Serializable getSerializable(String key) {
        return bundle.getSerializable(key);
    }
}
