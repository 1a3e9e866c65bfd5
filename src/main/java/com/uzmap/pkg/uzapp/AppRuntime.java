/*
 * Holds the application context rather than the activity passed in, so the static field does not
 * pin an activity. getContext returns null, and isAppDebug throws, until init has run.
 */
package com.uzmap.pkg.uzapp;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The application's context, set by the launcher before any engine is built.
 */
public class AppRuntime {
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}

	public static boolean isAppDebug() {
		return (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
