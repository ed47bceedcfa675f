package com.taldelor.api.bean;

/**
 * Marks what a message or a talk can be addressed to: a room or a user.
 */
public interface TaldelorTargetable {
}
