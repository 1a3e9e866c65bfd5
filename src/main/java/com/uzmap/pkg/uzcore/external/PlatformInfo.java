/*
 * Captures the device's API level once, when the class loads.
 */
package com.uzmap.pkg.uzcore.external;

import android.os.Build;

public class PlatformInfo {
	public static final int sdkInt = Build.VERSION.SDK_INT;
}
