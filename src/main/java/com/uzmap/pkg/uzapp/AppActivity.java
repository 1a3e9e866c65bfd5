/*
 * Builds the engine in onCreate, then forwards every lifecycle call, key press, new intent,
 * activity result and connectivity change to it. As the engine's listener, it carries out the page
 * requests that touch the Activity: window flags, orientation, the launch cover, full-screen
 * custom views, the exit dialog, starting activities and finishing. The order in onCreate matters.
 * AppRuntime and the status-bar helper are set up before the engine. The root widget is set before
 * openWindow shows it. The launch cover is added before the first window starts loading. Most
 * deliver callbacks and access hooks only log.
 */
package com.uzmap.pkg.uzapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.widget.FrameLayout;

import com.uzmap.pkg.common.ui.StatusBarHelper;
import com.uzmap.pkg.openapi.WebViewProvider;
import com.uzmap.pkg.uzcore.AnimPair;
import com.uzmap.pkg.uzcore.AppConfig;
import com.uzmap.pkg.uzcore.CoreEngine;
import com.uzmap.pkg.uzcore.CoreWebView;
import com.uzmap.pkg.uzcore.EventNames;
import com.uzmap.pkg.uzcore.external.view.CustomView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.widget.WidgetInfo;

import org.json.JSONObject;

/**
 * The launcher: starts the engine for itself, opens the root widget of assets
 * widget/config.json and does what the engine's pages ask of the Activity.
 */
public class AppActivity extends Activity implements CoreEngine.EngineListener {
	private static final String TAG = "AppActivity";
	private static final String WIDGET_ROOT = "file:///android_asset/widget/";
	private CoreEngine engine;
	private FrameLayout rootLayout;
	/**
	 * A plain colored cover over the pages until the first page finishes; whether it has a parent
	 * is what tells if it is showing.
	 */
	private View launchView;
	/**
	 * The page's full-screen view while one is shown, null otherwise; requestHideCustomView relies
	 * on that null.
	 */
	private CustomView customView;

	/**
	 * Runs on every connectivity broadcast and hands the engine the active network's type name, or
	 * none when no network is connected.
	 */
	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			boolean connected = info != null && info.isConnected();
			// info is dereferenced only when connected is true, which already required info to be
			// non-null.
			engine.onNetworkChanged(connected, connected ? info.getTypeName() : "none");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// CoreEngine's constructor reads AppConfig, which reads through AppRuntime's context.
		AppRuntime.init(this);
		StatusBarHelper.attach(getWindow());
		rootLayout = new FrameLayout(this);
		setContentView(rootLayout);

		engine = CoreEngine.getEngine(this);
		engine.setRootLayout(rootLayout);
		engine.setListener(this);
		// AppConfig falls back to an empty JSONObject when the file can't be read, so the
		// optString calls here never throw.
		JSONObject config = AppConfig.getInstance().getConfig();
		WidgetInfo root = new WidgetInfo(config.optString("id"), WIDGET_ROOT + config.optString("content"), config);
		engine.initRootWidget(root);
		// Applied before any page loads, so requestAppInImmerseState reports the config's choice
		// from the start.
		requestFullScreen(root.fullScreen);

		launchView = new View(this);
		launchView.setBackgroundColor(Color.rgb(0x1e, 0x5a, 0x96));
		// Added before the root window opens, so the cover hides that page until
		// onFirstPageFinished removes it.
		requestShowLaunchView(true, null);
		// Null args open the root window at the root widget's source.
		engine.openWindow(null, false);
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onResume() {
		super.onResume();
		engine.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		engine.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		engine.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregistered before the engine is destroyed, so later broadcasts are not handed to a
		// destroyed engine.
		unregisterReceiver(networkReceiver);
		engine.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		engine.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		engine.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		engine.onKeyEvent(keyCode, event.isLongPress());
		// Pages see every key press as a keyevent, even one the engine then handles; super only
		// gets keys the engine declines, so default handling such as Back leaving the activity
		// happens only then.
		return engine.handleKeyDown(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only losing focus is reported; regaining it sends nothing.
		if (!hasFocus) {
			engine.onWindowFocusLost();
		}
	}

	/**
	 * Always returns true, so request handlers can return its result directly.
	 */
	private boolean setWindowFlag(int flag, boolean on) {
		if (on) {
			getWindow().addFlags(flag);
		} else {
			getWindow().clearFlags(flag);
		}
		return true;
	}

	/**
	 * Adds the view filling the content area, drawn above views added earlier, such as the root
	 * layout.
	 */
	private void addFullView(View view) {
		addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean requestStartActivity(Intent intent, int requestCode, boolean needResult) {
		// With needResult the answer comes back through onActivityResult, which passes it on to
		// the engine.
		if (needResult) {
			startActivityForResult(intent, requestCode);
		} else {
			startActivity(intent);
		}
		return true;
	}

	@Override
	public boolean requestShouldOverrideUrlLoading(WebViewProvider view, String uri) {
		Log.i(TAG, "navigate: " + uri);
		// False declines to take over the navigation; the URL is only logged.
		return false;
	}

	@Override
	public boolean requestNativeAccess(WebViewProvider view, UZModuleContext moduleContext) {
		Log.i(TAG, "module: " + moduleContext.module + "." + moduleContext.api + " " + moduleContext.param);
		// Logs the call and returns false, so nothing is handled here.
		return false;
	}

	@Override
	public boolean requestShouldForbiddenAccess(String host, String module, String api) {
		Log.i(TAG, "access: " + host + " " + module + "." + api);
		// Logs and returns false for every host, module and api.
		return false;
	}

	@Override
	public boolean requestScreenSecure(boolean secure) {
		// While FLAG_SECURE is set, the window is kept out of screenshots and non-secure displays.
		return setWindowFlag(WindowManager.LayoutParams.FLAG_SECURE, secure);
	}

	@Override
	public boolean requestAppInImmerseState() {
		// Reads the window's current FLAG_FULLSCREEN, whichever call set it.
		return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/**
	 * Hands the Intent that started the app to the pages.
	 */
	@Override
	public boolean requestHandlderIntent(int intentType) {
		Log.i(TAG, "intent type " + intentType);
		// Whatever intentType is, the event is appintent carrying the Intent that started this
		// activity; onNewIntent does not call setIntent, so getIntent still returns that first
		// Intent.
		engine.dispatchEvent(getPackageName(), getIntent(), EventNames.toType("appintent"));
		return true;
	}

	@Override
	public boolean requestShowLaunchView(boolean force, AnimPair anim) {
		// Already showing: nothing is added and false is returned, so the cover is never added
		// twice.
		if (launchView.getParent() != null) {
			return false;
		}
		addFullView(launchView);
		if (anim != null && anim.enter != null) {
			launchView.startAnimation(anim.enter);
		}
		return true;
	}

	@Override
	public boolean requestRemoveLaunchView(boolean force, AnimPair anim) {
		// False when the cover is already gone, so a second onFirstPageFinished does nothing.
		if (launchView.getParent() == null) {
			return false;
		}
		if (anim != null && anim.exit != null) {
			launchView.startAnimation(anim.exit);
		}
		((ViewGroup) launchView.getParent()).removeView(launchView);
		return true;
	}

	@Override
	public boolean requestForceFinishAppWidthAlert(String title, String text, String exitAppText) {
		// Not cancelable, so the only way out is the button, which finishes the activity.
		new AlertDialog.Builder(this).setTitle(title).setMessage(text).setCancelable(false)
				.setPositiveButton(exitAppText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
		return true;
	}

	@Override
	public boolean requestKeepScreenOn(boolean keep) {
		return setWindowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, keep);
	}

	@Override
	public boolean requestFullScreen(boolean fullScreen) {
		return setWindowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN, fullScreen);
	}

	@Override
	public boolean requestOrientation(int orientation) {
		// orientation is an ActivityInfo SCREEN_ORIENTATION constant, passed straight through.
		setRequestedOrientation(orientation);
		return true;
	}

	@Override
	public boolean requestHideCustomView() {
		// With nothing showing it returns false and calls no callback.
		if (customView == null) {
			return false;
		}
		((ViewGroup) customView.view.getParent()).removeView(customView.view);
		// Tells the WebView the view is gone, then drops the reference so a second hide returns
		// false, and lets the system choose the orientation again.
		customView.callback.onCustomViewHidden();
		customView = null;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		return true;
	}

	@Override
	public boolean requestShowCustomView(CustomView view, int requestedOrientation) {
		// Kept so requestHideCustomView can later remove this view and call its callback.
		customView = view;
		addFullView(view.view);
		setRequestedOrientation(requestedOrientation);
		return true;
	}

	@Override
	public boolean requestRebootApp(String appId) {
		// recreate runs onDestroy, then onCreate on a new instance, which builds the engine again;
		// appId is not used.
		recreate();
		return true;
	}

	@Override
	public void requestAppidle(boolean idle, int second) {
		Log.i(TAG, "idle: " + idle + " " + second + "s");
	}

	@Override
	public boolean requestFinishApp(boolean silent) {
		// silent is not used; finish goes through the normal onPause, onStop and onDestroy.
		finish();
		return true;
	}

	@Override
	public void onReceivedPageTitle(WebViewProvider view, String title) {
		setTitle(title);
	}

	@Override
	public void onFirstPageFinish() {
		// Called once the first page finishes; later calls return false because the cover is
		// already gone.
		requestRemoveLaunchView(true, null);
	}

	@Override
	public void deliverConsoleMessage(ConsoleMessage consoleMessage) {
		Log.i(TAG, "console: " + consoleMessage.message());
	}

	@Override
	public void deliverProgressChanged(WebViewProvider view, int newProgress) {
		Log.i(TAG, "progress: " + newProgress);
	}

	@Override
	public void deliverPageStarted(WebViewProvider view, String url, Bitmap favicon) {
		Log.i(TAG, "started: " + url);
	}

	@Override
	public void deliverPageFinished(WebViewProvider view, String url) {
		Log.i(TAG, "finished: " + url);
	}

	@Override
	public void deliverHtml5Event(CoreWebView webView, int eventType, Object object) {
		Log.i(TAG, "event: " + eventType + " " + object);
	}

	@Override
	public void deliverJsError(String error) {
		Log.e(TAG, "js error: " + error);
	}

	@Override
	public int requestVisualHeight(boolean toDip) {
		// The root layout reports 0 until its first layout pass.
		return toUnit(rootLayout.getHeight(), toDip);
	}

	@Override
	public int requestVisualWidth(boolean toDip) {
		return toUnit(rootLayout.getWidth(), toDip);
	}

	private int toUnit(int px, boolean toDip) {
		// Divides by density and rounds: 1080 px at density 2.75 is about 392.7, giving 393 dp.
		return toDip ? Math.round(px / getResources().getDisplayMetrics().density) : px;
	}
}
