package com.obdero.platform.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obdero.platform.Umeng;
import com.obdero.platform.fb.Fb;
import com.obdero.platform.gp.GGPay;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the platform modules by name and forwards the activity's lifecycle to them and to Fb.
 * Calls may come from the GL thread; the module map is published once it is complete.
 */
public class PlatformMgr {
	private static final String TAG = "Platform.Mgr";
	/**
	 * A pseudo-module name: the call goes to every module instead of a single one.
	 */
	private static final String ANY_LISTENING = "AnyListening";

	private static PlatformMgr mInstance = null;
	private volatile Map<String, Module> mModules = null;

	public static synchronized PlatformMgr getInstance() {
		if (mInstance == null) {
			mInstance = new PlatformMgr();
		}
		return mInstance;
	}

	/**
	 * The modules are created on the first call only; each call hands them (and Fb) the activity.
	 */
	public void init(Activity activity) {
		Log.d(TAG, "init");
		// The map is built in a local and stored to mModules only after every module's init. A
		// call on another thread then sees either null or a fully initialised map, never a
		// half-built one.
		Map<String, Module> modules = mModules;
		// Modules are created once; a later init only re-inits the same modules with the new
		// activity.
		if (modules == null) {
			modules = new LinkedHashMap<String, Module>();
			modules.put("Umeng", Umeng.getModule());
		}
		for (Module module : modules.values()) {
			module.init(activity);
		}
		mModules = modules;
		Fb.getInstance().init(activity);
	}

	/**
	 * "AnyListening" asks every module in turn and returns the first non-empty answer; an unknown
	 * module, or any call before init, answers "".
	 */
	public String call(String module, String action, String args) {
		Map<String, Module> modules = mModules;
		if (modules == null) {
			Log.d(TAG, "call before init: " + module + "." + action);
			return "";
		}
		if (ANY_LISTENING.equals(module)) {
			// Modules are asked in insertion order, each with its own Request, and the first
			// non-empty answer wins.
			for (Module m : modules.values()) {
				String answer = m.onCall(new Request(action, args));
				if (answer != null && answer.length() > 0) {
					return answer;
				}
			}
			return "";
		}
		Module m = modules.get(module);
		if (m == null) {
			return "";
		}
		String answer = m.onCall(new Request(action, args));
		// A module's null answer reaches the caller as "".
		return answer == null ? "" : answer;
	}

	public void onCreate(Bundle savedInstanceState) {
		// Before init, Fb is told about no lifecycle event at all.
		if (mModules == null) {
			return;
		}
		Fb.getInstance().onCreate(savedInstanceState);
	}

	public void onNewIntent(Intent intent) {
	}

	public void onStart() {
		if (mModules == null) {
			return;
		}
		Fb.getInstance().onStart();
	}

	public void onRestart() {
	}

	public void onResume() {
		Map<String, Module> modules = mModules;
		if (modules == null) {
			return;
		}
		for (Module module : modules.values()) {
			module.onResume();
		}
		Fb.getInstance().onResume();
	}

	public void onPause() {
		Map<String, Module> modules = mModules;
		if (modules == null) {
			return;
		}
		// Pause goes to the modules only; Fb gets no onPause from here.
		for (Module module : modules.values()) {
			module.onPause();
		}
	}

	public void onStop() {
		if (mModules == null) {
			return;
		}
		Fb.getInstance().onStop();
	}

	public void onDestroy() {
		if (mModules == null) {
			return;
		}
		Fb.getInstance().onDestroy();
	}

	public void onSaveInstanceState(Bundle outState) {
		if (mModules == null) {
			return;
		}
		Fb.getInstance().onSaveInstanceState(outState);
	}

	/**
	 * Also the only route of a Google Play purchase result back to GGPay.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Map<String, Module> modules = mModules;
		if (modules == null) {
			return;
		}
		for (Module module : modules.values()) {
			module.onActivityResult(requestCode, resultCode, data);
		}
		Fb.getInstance().onActivityResult(requestCode, resultCode, data);
		// Every module and Fb see every result; GGPay gets only results carrying its own request
		// code.
		if (requestCode == GGPay.RC_REQUEST) {
			GGPay.getInstance().handleActivityResult(requestCode, resultCode, data);
		}
	}
}
