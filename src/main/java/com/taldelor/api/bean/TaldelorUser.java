/*
 * A user target known by username. It does not override equals, so two instances with the same
 * name differ.
 */
package com.taldelor.api.bean;

/**
 * A user, known by its username.
 */
public class TaldelorUser implements TaldelorTargetable {

    private final String username;

    public TaldelorUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        return "user[" + username + "]";
    }
}
