/*
 * Stand-in for the Facebook Android SDK 3.x interface com.facebook.model.GraphUser (the Facebook
 * sign-in service is not rebuilt; only the members com.obdero.platform.fb.Fb calls).
 */
package com.facebook.model;

/**
 * The SDK's GraphUser extends GraphObject; this one does not.
 */
public interface GraphUser {
	String getId();

	String getName();

	String getUsername();
}
