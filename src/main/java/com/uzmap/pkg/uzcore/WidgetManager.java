/*
 * Owns the engine's windows in an insertion-ordered map keyed by name. load creates a window on
 * first use, adds it to the root layout and loads its URL; close removes it from the map and the
 * layout and destroys it. The last entry counts as the top window for Back. Lifecycle, intent,
 * network, package and key calls become named events through the engine, and sendEvent turns an
 * event into a script run in the other windows. setRootWidget must come before openWindow, which
 * reads the root widget's source.
 */
package com.uzmap.pkg.uzcore;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.uzmap.pkg.uzcore.uzmodule.args.EventContext;
import com.uzmap.pkg.uzcore.uzmodule.args.LoadArgs;
import com.uzmap.pkg.uzcore.uzmodule.args.OpenArgs;
import com.uzmap.pkg.uzcore.widget.WidgetInfo;
import com.uzmap.pkg.uzkit.data.PackageInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's page windows by name, in the order they opened, each added to the engine's root
 * layout. The "root" window shows the root widget.
 */
class WidgetManager {
	static final String ROOT = "root";
	private final CoreEngine engine;
	/**
	 * A window keeps the position of its first open even when loaded again, because only new names
	 * are put.
	 */
	private final LinkedHashMap<String, CoreWebView> windows = new LinkedHashMap<String, CoreWebView>();
	private WidgetInfo rootWidget;
	/**
	 * Set by attachWidget; null until a widget is attached.
	 */
	private Widget currentWidget;

	WidgetManager(CoreEngine engine) {
		this.engine = engine;
	}

	void setRootWidget(WidgetInfo info) {
		rootWidget = info;
	}

	WidgetInfo getRootWidgetInfo() {
		return rootWidget;
	}

	WidgetInfo getCurrentWidgetInfo() {
		return currentWidget != null ? currentWidget.info : null;
	}

	/**
	 * Null args open the root window at the root widget's source. Nothing here animates, so
	 * animaDisabled changes nothing.
	 */
	void openWindow(OpenArgs args, boolean animaDisabled) {
		LoadArgs load = new LoadArgs();
		load.name = (args == null) ? ROOT : args.name;
		load.url = (args == null) ? rootWidget.source : args.url;
		load.setSource(rootWidget.source, rootWidget.getPath(), rootWidget.getType());
		load.build();
		load(load);
	}

	/**
	 * Reuses the window of that name; loads when it is new or args.reload is set.
	 */
	void load(LoadArgs args) {
		CoreWebView win = windows.get(args.name);
		// Remembers whether the window was created here, since the lookup can no longer tell once
		// it has been put.
		boolean fresh = win == null;
		if (fresh) {
			win = new CoreWebView(engine, args.name);
			windows.put(args.name, win);
			// Added last to the root layout, so a new window draws above the older ones.
			engine.getRootLayout().addView(win);
		}
		// Set on every load, so a later load without modal clears it.
		win.modal = args.modal;
		if (!args.bounces) {
			win.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		// An open window keeps its page unless reload is set; e.g. openWindow(null) twice loads
		// the root only once.
		if (fresh || args.reload) {
			win.webView.loadUrl(args.url);
		}
	}

	void loadWidget(WidgetInfo info) {
		attachWidget(new Widget(info));
	}

	void attachWidget(Widget widget) {
		currentWidget = widget;
		LoadArgs args = new LoadArgs();
		// The window is named after the widget's appId, and reload makes its source load again on
		// every attach.
		args.name = widget.info.appId;
		args.url = widget.info.source;
		args.reload = true;
		load(args);
	}

	void loadCloudAd(Object model) {
		LoadArgs args = new LoadArgs();
		// Uses one fixed window name, marked modal so Back does not close it, with the model's
		// toString as its URL.
		args.name = "cloud_start_ad";
		args.url = model.toString();
		args.modal = true;
		args.reload = true;
		load(args);
	}

	void executeScript(String winName, String frameName, String script) {
		// The frame's window is tried first, then the named window; when neither exists, the
		// script is dropped.
		CoreWebView win = (frameName != null) ? windows.get(frameName) : null;
		if (win == null) {
			win = windows.get(winName);
		}
		if (win != null) {
			// No result callback, so the script's value is discarded.
			win.webView.evaluateJavascript(script, null);
		}
	}

	/**
	 * Dispatches a DOM CustomEvent, its detail the event's extra, in every window but the one that
	 * sent it. A type outside EventNames.NAMES is dropped.
	 */
	void sendEvent(EventContext e) {
		// An unknown name's -1 would otherwise index outside NAMES.
		if (e.eventType < 0 || e.eventType >= EventNames.NAMES.length) {
			return;
		}
		// e.g. type 2 with extra {"connectionType":"wifi"} gives window.dispatchEvent(new
		// CustomEvent('online', {detail: {"connectionType":"wifi"}})); a null extra becomes the
		// word null in the script.
		String script = "window.dispatchEvent(new CustomEvent('" + EventNames.NAMES[e.eventType]
				+ "', {detail: " + e.extra + "}));";
		for (CoreWebView win : windows.values()) {
			// Compared by identity; an event whose view is null matches no window, so every window
			// gets it.
			if (win != e.view) {
				win.webView.evaluateJavascript(script, null);
			}
		}
	}

	void onResume() {
		for (CoreWebView win : windows.values()) {
			win.webView.onResume();
			// resumeTimers undoes the pauseTimers from onStop; both act on all WebViews in the
			// process, not just this one.
			win.webView.resumeTimers();
		}
		engine.fireEventByName("resume", null);
	}

	void onPause() {
		for (CoreWebView win : windows.values()) {
			win.webView.onPause();
		}
		engine.fireEventByName("pause", null);
	}

	void onStop() {
		for (CoreWebView win : windows.values()) {
			// Timers pause only at stop; WebView.onPause does not pause JavaScript, so page timers
			// keep running while paused.
			win.webView.pauseTimers();
		}
	}

	void onDestroy() {
		// Iterates over a copy because close removes entries from the map, which would otherwise
		// throw ConcurrentModificationException.
		for (CoreWebView win : new ArrayList<CoreWebView>(windows.values())) {
			close(win);
		}
	}

	void dispatchIntentEvent(String pkName, Intent data, int eventType) {
		JSONObject extra = intentJson(data);
		// The package name is added next to the Intent's action and data.
		put(extra, "package", pkName);
		engine.fireEvent(eventType, extra);
	}

	void onNewIntent(Intent intent) {
		// Sends the new Intent as appintent, without the package field that dispatchIntentEvent
		// adds.
		engine.fireEventByName("appintent", intentJson(intent));
	}

	void onNetworkChanged(boolean connected, String type) {
		// type is the network type name, or none when disconnected.
		JSONObject extra = put(new JSONObject(), "connectionType", type);
		engine.fireEventByName(connected ? "online" : "offline", extra);
	}

	void onPackageResult(boolean success, PackageInfo pkg) {
		JSONObject extra = put(new JSONObject(), "success", success);
		if (pkg != null) {
			// appId and version are added only when there is a package.
			put(put(extra, "appId", pkg.appId), "version", pkg.version);
		}
		engine.fireEventByName("packageresult", extra);
	}

	void onKeyEvent(int keyCode, boolean longPress) {
		JSONObject extra = put(put(new JSONObject(), "keyCode", keyCode), "longPress", longPress);
		engine.fireEventByName("keyevent", extra);
	}

	void onWindowFocusLost() {
		engine.fireEventByName("blur", null);
	}

	/**
	 * Back closes the top window unless it is the root or modal, else goes back in the root's
	 * history; false when it does neither.
	 */
	boolean handleKeyDown(int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_BACK || windows.isEmpty()) {
			return false;
		}
		// The top window is the last one opened.
		CoreWebView top = new ArrayList<CoreWebView>(windows.values()).get(windows.size() - 1);
		// e.g. with windows root, a and b, none modal: Back closes b, then a, then walks back
		// through root's history, then returns false so the activity handles Back.
		if (!ROOT.equals(top.name) && !top.modal) {
			close(top);
			return true;
		}
		CoreWebView root = windows.get(ROOT);
		if (root != null && root.webView.canGoBack()) {
			root.webView.goBack();
			return true;
		}
		return false;
	}

	boolean isRootLoaded() {
		return windows.containsKey(ROOT);
	}

	boolean isReady() {
		// Ready needs both the root window and a finished first page.
		return isRootLoaded() && engine.isFirstPageFinished();
	}

	private void close(CoreWebView win) {
		windows.remove(win.name);
		engine.getRootLayout().removeView(win);
		// Destroyed last, after the WebView is out of the map and the view tree.
		win.webView.destroy();
	}

	private static JSONObject intentJson(Intent intent) {
		JSONObject json = new JSONObject();
		if (intent != null) {
			// A null action or data leaves that key out, because JSONObject.put with a null value
			// removes the mapping.
			put(put(json, "action", intent.getAction()), "data", intent.getDataString());
		}
		return json;
	}

	/**
	 * Returns the same object so calls can nest; a failing put is printed and skipped rather than
	 * thrown.
	 */
	private static JSONObject put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
