package com.uzmap.pkg.common.web;

import android.app.Activity;

/**
 * Decides which pages may reach the engine: the app's own pages, packaged in its assets or kept in
 * its files dir.
 */
public class EngineHelper {
	private String filesDir;

	public void attach(Activity activity) {
		// The trailing slash stops a sibling folder whose name merely starts the same way from
		// matching.
		filesDir = "file://" + activity.getFilesDir().getAbsolutePath() + "/";
	}

	public boolean isAllowed(String url) {
		return url.startsWith("file:///android_asset/") || (filesDir != null && url.startsWith(filesDir));
	}
}
