/*
 * Stand-in for the Facebook Android SDK 3.x type com.facebook.TokenCachingStrategy, named by
 * Session.restoreSession. The stand-in Session always caches its token in SharedPreferences, as the
 * SDK's default strategy does, so no strategy is implemented.
 */
package com.facebook;

/**
 * The SDK's class declares abstract load, save and clear; this declares none.
 */
public abstract class TokenCachingStrategy {
}
