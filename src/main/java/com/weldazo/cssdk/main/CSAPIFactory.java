package com.weldazo.cssdk.main;

import com.weldazo.cs.core.CSApiImpl;

/**
 * Hands out the one shared SDK instance, so every caller reaches the instance that was initialised.
 */
public class CSAPIFactory {
	private static ICSAPI api;

	/**
	 * Synchronized, so concurrent first calls still create only one CSApiImpl.
	 */
	public static synchronized ICSAPI getCSAPI() {
		if (api == null) {
			api = new CSApiImpl();
		}
		return api;
	}
}
