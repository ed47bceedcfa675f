/*
 * Parses the argument string once, in the constructor, into a map; the getters only read that map.
 * An action may come with the arguments, or be null when the request is built from arguments
 * alone.
 */
package com.obdero.platform.api;

import java.util.HashMap;
import java.util.Map;

/**
 * An action with its arguments, "Key=Value" pairs joined by |, parsed the way
 * PlatformHero.getMap reads the native side's strings.
 */
public class Request {
	private final String mAction;
	/**
	 * Filled only in the constructor; a repeated key keeps its last value.
	 */
	private final Map<String, String> mArgs = new HashMap<String, String>();

	public Request(String args) {
		this(null, args);
	}

	public Request(String action, String args) {
		mAction = action;
		if (args == null || args.length() == 0) {
			return;
		}
		// For example, "a=1|b|=2|c=" yields only a=1: "b" and "=2" are dropped by the next check,
		// and "c=" by the length check.
		String[] items = args.split("\\|");
		for (int i = 0; i < items.length; i++) {
			// An index of 0 or less drops an item with no '=' at all, or with an empty key such as
			// "=2".
			if (items[i].indexOf("=") <= 0) {
				continue;
			}
			String[] itemInfo = items[i].split("=");
			// "c=" splits to a single element because split drops trailing empty strings, so empty
			// values are never stored.
			if (itemInfo.length >= 2) {
				mArgs.put(itemInfo[0], itemInfo[1]);
			}
		}
	}

	public String getAction() {
		return mAction;
	}

	public String get(String key) {
		return mArgs.get(key);
	}

	/**
	 * Returns def for a missing key or a non-numeric value, such as "x" or "3.5".
	 */
	public int getInt(String key, int def) {
		String value = mArgs.get(key);
		if (value == null) {
			return def;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
