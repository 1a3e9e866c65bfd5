/*
 * Drives CoreEngine through a real AppActivity lifecycle under Robolectric and checks its effects
 * through views, window flags, the WebViews' shadows and log lines. start() sets the debuggable
 * flag and the fullScreen config before setup, then fetches the engine bound to the activity. The
 * helpers find a page's CoreWebView by name among the root layout's children and read what was
 * loaded or evaluated there, or reach it through its uzBridge interface. Listener callbacks show
 * up as messages logged under the AppActivity tag, so logged() is how most tests see what the
 * engine forwarded.
 */
package com.uzmap.pkg.uzcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.uzmap.pkg.uzapp.AppActivity;
import com.uzmap.pkg.uzapp.AppRuntime;
import com.uzmap.pkg.uzcore.cache.SessionCache;
import com.uzmap.pkg.uzcore.external.view.CustomView;
import com.uzmap.pkg.uzcore.external.view.FloatBox;
import com.uzmap.pkg.uzcore.uzmodule.UZActivityResult;
import com.uzmap.pkg.uzcore.widget.WidgetInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The engine as the launcher AppActivity starts and joins it. */
@RunWith(RobolectricTestRunner.class)
public class CoreEngineTest {
	private static final String ROOT_PAGE = "file:///android_asset/widget/index.html";
	private ActivityController<AppActivity> controller;
	private AppActivity app;
	private CoreEngine engine;

	/**
	 * Sets or clears FLAG_DEBUGGABLE on the shared application info, so tests can run the engine
	 * with and without it. For example, start(true, true) sets both the flag and fullScreen.
	 */
	private void start(boolean fullScreen, boolean debuggable) throws Exception {
		ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
		info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
		controller = Robolectric.buildActivity(AppActivity.class);
		// AppConfig reads through AppRuntime's context, which AppActivity sets only in onCreate.
		AppRuntime.init(controller.get());
		// fullScreen is true only during setup and is reset in finally, so the shared config
		// cannot carry true into later tests even if setup throws.
		AppConfig.getInstance().getConfig().put("fullScreen", fullScreen);
		try {
			app = controller.setup().get();
		} finally {
			AppConfig.getInstance().getConfig().put("fullScreen", false);
		}
		engine = CoreEngine.getEngine(app);
	}

	private void start() throws Exception {
		start(false, false);
	}

	@After
	public void tearDown() {
		// Skips an activity that a test already destroyed, so it is not driven through the
		// lifecycle a second time.
		if (controller != null && !app.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private CoreWebView window(String name) {
		ViewGroup root = engine.getRootLayout();
		for (int i = 0; i < root.getChildCount(); i++) {
			// Every child of the root layout is cast to CoreWebView, so that layout must hold only
			// page windows. Returns null when no window has the name.
			CoreWebView win = (CoreWebView) root.getChildAt(i);
			if (win.name.equals(name)) {
				return win;
			}
		}
		return null;
	}

	private String loaded(String name) {
		return shadowOf(window(name).webView).getLastLoadedUrl();
	}

	private String evaluated(String name) {
		return shadowOf(window(name).webView).getLastEvaluatedJavascript();
	}

	private void finishPage(String name) {
		CoreWebView win = window(name);
		// Reports the page as finished at its last loaded URL. Tests use this to release what
		// waits for the first page: the launch view removal, widget readiness and the held auth
		// page.
		shadowOf(win.webView).getWebViewClient().onPageFinished(win.webView, loaded(name));
	}

	private WebChromeClient chrome(String name) {
		return shadowOf(window(name).webView).getWebChromeClient();
	}

	private CoreWebView.Bridge bridge(String name) {
		return (CoreWebView.Bridge) shadowOf(window(name).webView).getJavascriptInterface("uzBridge");
	}

	private boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppActivity")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private ViewGroup content() {
		return (ViewGroup) app.findViewById(android.R.id.content);
	}

	private TextView floatBox() {
		// The float box is taken to be the first TextView directly in the content view; null means
		// it is not shown.
		for (int i = 0; i < content().getChildCount(); i++) {
			if (content().getChildAt(i) instanceof TextView) {
				return (TextView) content().getChildAt(i);
			}
		}
		return null;
	}

	private boolean hasFlag(int flag) {
		return (app.getWindow().getAttributes().flags & flag) != 0;
	}

	@Test
	public void launcherOpensTheRootPageBehindALaunchView() throws Exception {
		start();
		// Before the first page finishes, the content view holds two children. Finishing root
		// drops it to one and marks the widget ready, and full screen stays off because it was not
		// configured.
		assertTrue(engine.isRootLoaded());
		assertEquals(ROOT_PAGE, loaded("root"));
		assertEquals(2, content().getChildCount());
		assertFalse(engine.isWidgetReady());
		finishPage("root");
		assertEquals(1, content().getChildCount());
		assertTrue(engine.isWidgetReady());
		assertFalse(hasFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
	}

	@Test
	public void oneEnginePerActivityUntilDestroyed() throws Exception {
		start();
		// There is one engine per activity: the same instance comes back, a null activity gives
		// null, and another activity gets its own engine. Destroying the activity empties
		// SessionCache, and a later lookup for it returns a new engine.
		assertSame(engine, CoreEngine.getEngineSafe(app));
		assertNull(CoreEngine.getEngine(null));
		assertNull(CoreEngine.getEngineSafe(null));
		assertNotSame(engine, CoreEngine.getEngine(Robolectric.buildActivity(Activity.class).get()));
		SessionCache.getInstance().put("k", "v");
		controller.pause().stop().destroy();
		assertTrue(SessionCache.getInstance().isEmpty());
		assertNotSame(engine, CoreEngine.getEngine(app));
	}

	@Test
	public void windowsOpenByNameAndBackClosesThem() throws Exception {
		start();
		// Each load opens a window named after its purpose or after the widget id. The wifi debug
		// URL is only loaded after the main looper runs.
		engine.loadCloudAd("https://ad.test/");
		engine.loadWidget(WidgetInfo.fromUrl("https://w.test/a.html", "w1"));
		assertEquals("https://ad.test/", loaded("cloud_start_ad"));
		assertEquals("https://w.test/a.html", loaded("w1"));
		assertEquals("w1", engine.getCurrentWidgetInfo().appId);
		engine.loadWifiDebugUrl("https://dev.test/b.html");
		ShadowLooper.idleMainLooper();
		assertEquals("https://dev.test/b.html", loaded("wifidebug"));

		// Back closes wifidebug, then w1. After that Back returns false and leaves the cloud ad
		// window open while root has no history. Once root can go back, Back navigates it back
		// exactly once. Other keys are not handled.
		assertTrue(engine.handleKeyDown(KeyEvent.KEYCODE_BACK));
		assertTrue(engine.handleKeyDown(KeyEvent.KEYCODE_BACK));
		assertNull(window("w1"));
		assertFalse(engine.handleKeyDown(KeyEvent.KEYCODE_BACK));
		assertNotNull(window("cloud_start_ad"));
		shadowOf(window("root").webView).setCanGoBack(true);
		assertTrue(engine.handleKeyDown(KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(window("root").webView).getGoBackInvocations());
		assertFalse(engine.handleKeyDown(KeyEvent.KEYCODE_MENU));
	}

	@Test
	public void authPageWaitsForTheFirstPage() throws Exception {
		start();
		// Auth pages requested before the first page finishes are held, and only the last one
		// opens when root finishes. Later requests load straight into the msmAuth window.
		engine.loadAuthPage("https://auth.test/1");
		engine.loadAuthPage("https://auth.test/2");
		assertNull(window("msmAuth"));
		finishPage("root");
		assertEquals("https://auth.test/2", loaded("msmAuth"));
		engine.loadAuthPage("https://auth.test/3");
		assertEquals("https://auth.test/3", loaded("msmAuth"));
	}

	@Test
	public void engineEventsReachThePages() throws Exception {
		start();
		// Pause, resume, connectivity broadcasts, new intents, key presses, focus loss and package
		// results each reach the root page as a JavaScript CustomEvent with a JSON detail. Volume
		// up arrives as keyCode 24, the platform's KEYCODE_VOLUME_UP.
		controller.pause();
		assertTrue(evaluated("root").contains("new CustomEvent('pause', {detail: null})"));
		controller.resume();
		assertTrue(evaluated("root").contains("'resume'"));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// The connectivity state depends on the test environment, so either event name is
		// accepted.
		assertTrue(evaluated("root").matches(".*CustomEvent\\('(online|offline)'.*"));
		controller.newIntent(new Intent("open.test"));
		assertTrue(evaluated("root").contains("'appintent', {detail: {\"action\":\"open.test\"}}"));
		app.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(evaluated("root").contains("\"keyCode\":24"));
		controller.windowFocusChanged(false);
		assertTrue(evaluated("root").contains("'blur'"));
		engine.onPackageResult(true, null);
		assertTrue(evaluated("root").contains("'packageresult', {detail: {\"success\":true}}"));
		engine.fireEventByName("online", new JSONObject().put("a", 1));
		assertTrue(evaluated("root").contains("'online', {detail: {\"a\":1}}"));
	}

	@Test
	public void pageEventsGoToTheOtherPagesAndScriptsToTheNamedOne() throws Exception {
		start();
		engine.loadWidget(WidgetInfo.fromUrl("https://w.test/a.html", "w1"));
		// An event sent from w1 reaches root but is not evaluated back in w1, and the listener
		// logs it with its detail.
		bridge("w1").sendEvent("offline", "{\"x\":1}");
		ShadowLooper.idleMainLooper();
		assertTrue(evaluated("root").contains("'offline', {detail: {\"x\":1}}"));
		assertNull(evaluated("w1"));
		assertTrue(logged("event: 3 {\"x\":1}"));
		// Scripts run in the named target window. When the target name matches no window, g()
		// still runs in root.
		engine.executeScript("root", "w1", "f()");
		engine.executeScript("root", "none", "g()");
		assertEquals("f()", evaluated("w1"));
		assertEquals("g()", evaluated("root"));
	}

	@Test
	public void pageCallbacksReachTheListener() throws Exception {
		start();
		CoreWebView root = window("root");
		// Each WebView and chrome callback is forwarded to the listener and logged.
		// shouldOverrideUrlLoading returns false for an ordinary URL so the WebView loads it
		// itself, and the received title becomes the activity title.
		shadowOf(root.webView).getWebViewClient().onPageStarted(root.webView, ROOT_PAGE, null);
		assertFalse(shadowOf(root.webView).getWebViewClient().shouldOverrideUrlLoading(root.webView, "https://x.test/"));
		chrome("root").onProgressChanged(root.webView, 50);
		chrome("root").onReceivedTitle(root.webView, "Home");
		chrome("root").onConsoleMessage(new ConsoleMessage("hello", "index.html", 1, ConsoleMessage.MessageLevel.LOG));
		finishPage("root");
		assertTrue(logged("started: " + ROOT_PAGE) && logged("navigate: https://x.test/") && logged("progress: 50")
				&& logged("console: hello") && logged("finished: " + ROOT_PAGE));
		assertEquals("Home", app.getTitle());
	}

	@Test
	public void jsErrorsReachTheListenerOnlyWhenFullScreen() throws Exception {
		// A console ERROR is reported as a js error only when the app was started full screen. The
		// second start() replaces the fields with a fresh activity and engine.
		ConsoleMessage error = new ConsoleMessage("boom", "index.html", 1, ConsoleMessage.MessageLevel.ERROR);
		start();
		chrome("root").onConsoleMessage(error);
		assertFalse(logged("js error: boom"));
		controller.pause().stop().destroy();
		start(true, false);
		assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		chrome("root").onConsoleMessage(error);
		assertTrue(logged("js error: boom"));
	}

	@Test
	public void moduleCallsPassTheWhitelistAndResultsGoToOneCallback() throws Exception {
		start();
		// A module call from root passes the whitelist check. A call from a window whose URL is
		// outside the whitelist is dropped without any log line.
		bridge("root").call("fs", "read", "{}");
		engine.loadWidget(WidgetInfo.fromUrl("https://evil.test/", "w1"));
		bridge("w1").call("fs", "write", "{}");
		ShadowLooper.idleMainLooper();
		assertTrue(logged("module: fs.read {}"));
		assertFalse(logged("fs.write"));

		final List<Integer> results = new ArrayList<Integer>();
		UZActivityResult callback = new UZActivityResult() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				results.add(requestCode);
			}
		};
		Intent pick = new Intent(Intent.ACTION_PICK);
		// Only one request for a result may be pending, so the second call returns false and
		// starts nothing. The result reaches the callback once, and delivering the same request
		// code again does not call it a second time.
		assertTrue(engine.startActivityForResult(callback, pick, 7, true));
		assertFalse(engine.startActivityForResult(callback, pick, 8, true));
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(7, (int) results.get(0));
		engine.onActivityResult(7, Activity.RESULT_OK, null);
		assertEquals(1, results.size());
		assertNull(shadowOf(app).getNextStartedActivityForResult());
	}

	@Test
	public void hostRequestsActOnTheLauncher() throws Exception {
		start();
		engine.setKeepScreenOn(true);
		engine.setScreenSecure(true);
		engine.setFullScreen(true);
		// Host requests set window flags, immersive state and orientation on the launcher
		// activity.
		assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SECURE));
		assertTrue(engine.isImmerseState());
		engine.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
		// The same intent event code is handled only once and a second attempt returns false,
		// while a different code is still handled.
		assertTrue(engine.handleIntentEvent(21));
		assertFalse(engine.handleIntentEvent(21));
		assertTrue(engine.handleIntentEvent(22));
		// Removing the launch view succeeds once and a second removal returns false, after which
		// the view can be shown again.
		assertTrue(engine.removeLaunchView(true, null));
		assertFalse(engine.removeLaunchView(true, null));
		assertTrue(engine.showLaunchView(true, null));

		View video = new View(app);
		final boolean[] hidden = { false };
		// The custom view is added directly to the content view. Hiding it calls
		// onCustomViewHidden and detaches the view, and getVisualWidth(false) equals the root
		// layout's width.
		engine.showCustomView(new CustomView(video, new WebChromeClient.CustomViewCallback() {
			@Override
			public void onCustomViewHidden() {
				hidden[0] = true;
			}
		}), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		assertSame(content(), video.getParent());
		engine.hideCustomView();
		assertTrue(hidden[0] && video.getParent() == null);
		assertEquals(engine.getRootLayout().getWidth(), engine.getVisualWidth(false));

		// Pressing the alert's positive button finishes the activity once the main looper runs.
		assertTrue(engine.forceFinishWithAlert("Stop", "Expired", "Exit"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(app.isFinishing());
	}

	@Test
	public void identityAndWhitelistComeFromTheConfig() throws Exception {
		start();
		// The ids, key and default param come from the app config used by the tests. The whitelist
		// rejects an empty URL and other hosts, and accepts a listed host, the bundled widget
		// assets and files under the app's files dir.
		assertEquals("A6000000000001", engine.getAppId());
		assertEquals("app-key", engine.getAppKey());
		assertEquals("{}", engine.getAppParam());
		engine.setAppParam("{\"a\":1}");
		assertEquals("{\"a\":1}", engine.getAppParam());

		assertFalse(engine.isUrlInWhitelist(""));
		assertTrue(engine.isUrlInWhitelist("https://www.example.com/pay"));
		assertTrue(engine.isUrlInWhitelist(ROOT_PAGE));
		assertTrue(engine.isUrlInWhitelist("file://" + app.getFilesDir().getAbsolutePath() + "/w/a.html"));
		assertFalse(engine.isUrlInWhitelist("https://evil.test/"));
	}

	@Test
	public void devModeShowsTheFloatBoxWithItsLog() throws Exception {
		// With debuggable set, full screen is not applied even though it was configured. The float
		// box appears once root finishes, labelled with the app id and debug. A click expands it
		// into a log of console messages and module calls, pausing collapses it back to the label,
		// and dismissFloatBox leaves it shown.
		start(true, true);
		assertFalse(hasFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		assertNull(floatBox());
		finishPage("root");
		TextView box = floatBox();
		assertEquals("A6000000000001 (debug)", box.getText().toString());
		chrome("root").onConsoleMessage(new ConsoleMessage("hello", "index.html", 1, ConsoleMessage.MessageLevel.LOG));
		bridge("root").call("fs", "read", "{}");
		ShadowLooper.idleMainLooper();
		box.performClick();
		assertTrue(box.getText().toString().contains("[1] index.html: hello"));
		assertTrue(box.getText().toString().contains("A6000000000001 -> fs.read"));
		controller.pause();
		assertEquals("A6000000000001 (debug)", box.getText().toString());
		engine.dismissFloatBox();
		assertSame(box, floatBox());
	}

	@Test
	public void floatBoxOutsideDevMode() throws Exception {
		start();
		finishPage("root");
		assertNull(floatBox());
		// Outside dev mode the box only appears on request. The first time it is shown, a click
		// removes it. Shown again with the same context, a click leaves it open, and only
		// dismissFloatBox removes it.
		FloatBox.FloatBoxContext context = new FloatBox.FloatBoxContext(1);
		engine.showFloatBox(context, false);
		floatBox().performClick();
		assertNull(floatBox());
		engine.showFloatBox(context, false);
		floatBox().performClick();
		assertNotNull(floatBox());
		engine.dismissFloatBox();
		assertNull(floatBox());
	}
}
