/*
 * Keeps one static window and a record of whether setEnabled cleared that window's full-screen
 * flag. attach must run first, and it also resets that record, so a newly attached window starts
 * with nothing to restore.
 */
package com.uzmap.pkg.common.ui;

import android.view.Window;
import android.view.WindowManager;

/**
 * Shows the status bar over a full-screen window, and hides it again only where it did the
 * showing.
 */
public class StatusBarHelper {
	private static Window sWindow;
	private static boolean sCleared;

	public static void attach(Window window) {
		sWindow = window;
		sCleared = false;
	}

	/**
	 * Enabling clears FLAG_FULLSCREEN only when it is set, and disabling restores it only after
	 * such a clear. A window that was never full screen therefore stays that way, and before
	 * attach every call does nothing.
	 */
	public static void setEnabled(boolean enabled) {
		if (sWindow == null) {
			return;
		}
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if (enabled && (sWindow.getAttributes().flags & flag) != 0) {
			sWindow.clearFlags(flag);
			sCleared = true;
		} else if (!enabled && sCleared) {
			sWindow.addFlags(flag);
			sCleared = false;
		}
	}
}
