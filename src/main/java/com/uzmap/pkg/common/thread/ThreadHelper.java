/*
 * Posts the Runnable to the main looper's queue, so it runs later on the UI thread even when the
 * caller is already on it.
 */
package com.uzmap.pkg.common.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public class ThreadHelper {
	public static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
