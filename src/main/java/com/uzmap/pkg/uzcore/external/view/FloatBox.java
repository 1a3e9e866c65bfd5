/*
 * Keeps one box per Activity in a WeakHashMap. show adds a TextView in the content's bottom-right
 * corner, and refresh writes the app label into it, with the log below when the log is open.
 * dismiss removes the view and closes the log. Log lines accumulate only after setDebug(true), and
 * pausing or stopping folds the log back to the label line.
 */
package com.uzmap.pkg.uzcore.external.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * The dev-mode box, one per Activity: a small label over the content that names the app and, when
 * opened, shows the log of console messages and API accesses. Logs are kept only in debug.
 */
public class FloatBox implements View.OnClickListener {
	private static final WeakHashMap<Activity, FloatBox> sBoxes = new WeakHashMap<Activity, FloatBox>();
	private final Activity activity;
	/**
	 * Kept across dismiss and show, so a box shown again still has its earlier lines.
	 */
	private final StringBuilder log = new StringBuilder();
	/**
	 * Null while not shown; isShown and refresh go by it.
	 */
	private TextView view;
	/**
	 * Set only through setup; it starts at 0.
	 */
	private int mode;
	private FloatBoxCallback callback;
	private String appId;
	private boolean debug;
	private boolean logOpen;

	private FloatBox(Activity activity) {
		this.activity = activity;
	}

	public static FloatBox get(Activity activity) {
		FloatBox box = sBoxes.get(activity);
		if (box == null) {
			box = new FloatBox(activity);
			sBoxes.put(activity, box);
		}
		return box;
	}

	/**
	 * extra is ignored; only the mode is kept.
	 */
	public void setup(int mode, Object extra) {
		this.mode = mode;
	}

	public void setCallback(FloatBoxCallback callback) {
		this.callback = callback;
	}

	public void setAppInfo(boolean appDebug, String appId) {
		// e.g. appDebug true with id A1 labels the box "A1 (debug)".
		this.appId = appDebug ? appId + " (debug)" : appId;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isShown() {
		return view != null;
	}

	public void show() {
		view = new TextView(activity);
		// Black at alpha 200 of 255, so the content shows faintly through.
		view.setBackgroundColor(Color.argb(200, 0, 0, 0));
		view.setTextColor(Color.WHITE);
		view.setOnClickListener(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
		// Laid over the content, in the bottom-right corner by the gravity.
		activity.addContentView(view, params);
		refresh();
	}

	public void dismiss() {
		if (view != null) {
			((ViewGroup) view.getParent()).removeView(view);
			view = null;
		}
		// The log is closed, so the next show starts with only the label.
		logOpen = false;
	}

	public void appendLog(int severity, String tag, String text) {
		addLog("[" + severity + "] " + tag + ": " + text);
	}

	public void logApiAccess(String module, String api, String widgetId) {
		addLog(widgetId + " -> " + module + "." + api);
	}

	public void onPause() {
		fold();
	}

	public void onStop() {
		fold();
	}

	/**
	 * A click the callback does not take toggles the log in mode 0, and dismisses the box in
	 * any other mode.
	 */
	@Override
	public void onClick(View v) {
		// A callback returning true takes the click entirely, and the box does nothing more.
		if (callback != null && callback.onClick()) {
			return;
		}
		if (mode == 0) {
			logOpen = !logOpen;
			refresh();
		} else {
			dismiss();
		}
	}

	private void addLog(String line) {
		// Lines are dropped, not queued, while debug is off.
		if (debug) {
			log.append(line).append('\n');
			refresh();
		}
	}

	private void fold() {
		logOpen = false;
		refresh();
	}

	private void refresh() {
		if (view != null) {
			// e.g. closed shows only the label; open shows the label, a newline, then every log
			// line, each ending in a newline.
			view.setText(logOpen ? appId + "\n" + log : appId);
		}
	}

	/**
	 * What the box is set up for: mode 0 is the dev box. isConsumed is true from its second call on.
	 */
	public static class FloatBoxContext {
		public final int mode;
		public Object extra;
		private boolean consumed;

		public FloatBoxContext(int mode) {
			this.mode = mode;
		}

		public boolean isConsumed() {
			// Returns the flag as it was before the call and sets it, so asking is what consumes
			// it; it is not synchronized.
			boolean was = consumed;
			consumed = true;
			return was;
		}
	}

	/**
	 * onClick returns true when it has handled the click itself.
	 */
	public interface FloatBoxCallback {
		public boolean onClick();
	}
}
