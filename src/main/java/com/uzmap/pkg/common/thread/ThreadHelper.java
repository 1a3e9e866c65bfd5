package com.uzmap.pkg.common.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public class ThreadHelper {
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public static void post(Runnable runnable) {
		sHandler.post(runnable);
	}
}
