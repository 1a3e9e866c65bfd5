/*
 * A single shared instance that caches nothing: each isDebugSession call asks Debug again, so its
 * answer follows the debugger attaching and detaching.
 */
package com.uzmap.pkg.uzcore;

import android.os.Debug;

public class AppState {
	private static final AppState sInstance = new AppState();

	public static AppState getInstance() {
		return sInstance;
	}

	/**
	 * True while a debugger is attached.
	 */
	public boolean isDebugSession() {
		return Debug.isDebuggerConnected();
	}
}
