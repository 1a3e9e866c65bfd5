/*
 * Two live instances of one activity class get different keys unless their identity hashes
 * collide.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZCoreUtil {
	/**
	 * A key for one Activity instance: its class name @ its identity hash.
	 */
	public static String activityToStr(Activity activity) {
		return activity.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(activity));
	}
}
