package com.taldelor.api;

/**
 * Receives login and logout results.
 */
public interface TaldelorLoginListener {

    /**
     * Called with the outcome of a login for this app key and username.
     */
    void onLogin(String appKey, String username, int resultCode);

    void onLogout(String appKey, String username, int resultCode);
}
