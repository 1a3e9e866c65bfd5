/*
 * CoreEngine keeps one engine per Activity in a static table and routes traffic in two directions.
 * Activity lifecycle, key, network and intent events go down to a WidgetManager, and web view
 * callbacks and page requests go up to an EngineListener supplied by the host. The WidgetManager
 * exists only after initRootWidget, so most forwarding methods silently do nothing before then;
 * most listener relays return false or do nothing when no listener is set. Two static flags are
 * shared by every engine. In dev mode, meaning a debug session or a debug app, a FloatBox collects
 * console logs and API access records.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.widget.FrameLayout;

import com.uzmap.pkg.common.thread.ThreadHelper;
import com.uzmap.pkg.common.web.EngineHelper;
import com.uzmap.pkg.common.ui.StatusBarHelper;
import com.uzmap.pkg.openapi.WebViewProvider;
import com.uzmap.pkg.uzapp.AppRuntime;
import com.uzmap.pkg.uzcore.widget.WidgetInfo;
import com.uzmap.pkg.uzcore.cache.SessionCache;
import com.uzmap.pkg.uzcore.external.PlatformInfo;
import com.uzmap.pkg.uzcore.external.view.CustomView;
import com.uzmap.pkg.uzcore.external.view.FloatBox;
import com.uzmap.pkg.uzcore.annotation.InstanceMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZActivityResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.args.EventContext;
import com.uzmap.pkg.uzcore.uzmodule.args.LoadArgs;
import com.uzmap.pkg.uzcore.uzmodule.args.OpenArgs;
import com.uzmap.pkg.uzkit.data.PackageInfo;

import java.util.Hashtable;

import org.json.JSONObject;

public class CoreEngine {
	/**
	 * Stays null until initRootWidget. Most callers check for null, but getRootWidgetInfo,
	 * getCurrentWidgetInfo, isRootLoaded, isFullScreen and loadAuthPage dereference it directly,
	 * so they must not be called before initRootWidget.
	 */
	private WidgetManager widgetManager;

	private EngineListener listener;
	private Activity activity;

	protected EngineHelper pageHelper;
	private AppConfig appConfig;

	private String appParam;

	/**
	 * Keyed by the string UZCoreUtil.activityToStr gives for an Activity. An entry stays until
	 * onDestroy removes it, and onDestroy does that only when a WidgetManager was created.
	 */
	private static Hashtable<String, CoreEngine> sEngines = new Hashtable<String, CoreEngine>();

	/**
	 * Static, so the value is shared across all engines; onDestroy clears it.
	 */
	private static boolean sInternalFlag;
	/**
	 * Shared by every engine and package-visible; it makes intent type 21 reach the listener once,
	 * until onDestroy resets it.
	 */
	static boolean sIntentHandled = false;
	
	/**
	 * Set by onFirstPageFinished and not reset anywhere in this class; it gates loadAuthPage.
	 */
	private boolean firstPageFinished;
	/**
	 * Holds the auth URL requested before the first page finished; a second early request
	 * overwrites the first, so only the latest is replayed.
	 */
	private String pendingUrl;
	private FrameLayout rootLayout;
	
	/**
	 * At most one pending result callback: startActivityForResult refuses new requests while it is
	 * set, and onActivityResult clears it after one delivery.
	 */
	private UZActivityResult activityResultCallback;

	/**
	 * Private, so engines are created only through getEngine, which also registers them in
	 * sEngines.
	 */
	private CoreEngine(Activity activity) {
		this.activity = activity;
		appConfig = AppConfig.getInstance();
		pageHelper = new EngineHelper();
		pageHelper.attach(activity);
	}

	private static void removeEngine(Activity activity) {
		sEngines.remove(UZCoreUtil.activityToStr(activity));
	}

	private static void putEngine(Activity activity, CoreEngine engine) {
		sEngines.put(UZCoreUtil.activityToStr(activity), engine);
	}

	private static CoreEngine findEngine(Activity activity) {
		return sEngines.get(UZCoreUtil.activityToStr(activity));
	}

	/**
	 * Looks up the engine for this activity and creates and registers one on first use, so
	 * repeated calls for the same activity return the same instance.
	 */
	public static CoreEngine getEngine(Activity activity) {
		if (activity == null) {
			return null;
		}

		CoreEngine engine = findEngine(activity);
		if (engine == null) {
			engine = new CoreEngine(activity);
			putEngine(activity, engine);
		}
		return engine;
	}

	/***
	 * Null-safe variant of getEngine.
	 * 
	 * @param activity
	 * @return
	 */
	public static CoreEngine getEngineSafe(Activity activity) {
		if (activity == null) {
			return null;
		}
		return getEngine(activity);
	}

	/**
	 * Only the first call takes effect; later calls leave the existing manager and root widget
	 * unchanged and ignore the new WidgetInfo.
	 */
	public void initRootWidget(WidgetInfo rootWidgetInfo) {
		if (widgetManager == null) {
			widgetManager = new WidgetManager(this);
			widgetManager.setRootWidget(rootWidgetInfo);
		}
	}

	public void setRootLayout(FrameLayout rootlayout){
		this.rootLayout = rootlayout;
	}
	
	public FrameLayout getRootLayout(){
		return this.rootLayout;
	}
	
	public void setListener(EngineListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Reads the root widget's flag, so it needs initRootWidget to have run.
	 */
	public boolean isFullScreen(){
		return getRootWidgetInfo().fullScreen;
	}

	public boolean isDevMode() {
		return isDebugSession() || isAppDebug();
	}
	
	public boolean isAppDebug(){
		return AppRuntime.isAppDebug();
	}
	
	public boolean isDebugSession(){
		return AppState.getInstance().isDebugSession();
	}

	public Activity getActivity() {
		return activity;
	}

	public static void enableInternalFlag() {
		sInternalFlag = true;

	}

	public static void disableInternalFlag() {
		sInternalFlag = false;
	}

	public static boolean isInternalFlag() {
		return sInternalFlag;
	}

	public WidgetInfo getRootWidgetInfo() {
		return widgetManager.getRootWidgetInfo();
	}

	public WidgetInfo getCurrentWidgetInfo() {
		return widgetManager.getCurrentWidgetInfo();
	}

	public void onResume() {
		if (widgetManager != null) {
			widgetManager.onResume();
			
			// From KitKat upward the status bar helper is enabled only when the app is both full
			// screen and in dev mode; on older versions it is left untouched.
			if (PlatformInfo.sdkInt >= Build.VERSION_CODES.KITKAT) {
				if (isFullScreen() && isDevMode()) {
					StatusBarHelper.setEnabled(true);
				} else {
					StatusBarHelper.setEnabled(false);
				}
			}

		}
	}

	/**
	 * Tear-down runs in order: clear the internal flag, destroy widgets, clear the session cache,
	 * unregister the engine, and reset the one-shot intent flag. When no WidgetManager was ever
	 * created, none of this runs and the engine stays in sEngines.
	 */
	public void onDestroy() {
		if (widgetManager != null) {
			disableInternalFlag();
			widgetManager.onDestroy();
			SessionCache.getInstance().clear();
			removeEngine(activity);
			sIntentHandled = false;
		}
	}

	public final boolean isFirstPageFinished() {
		return firstPageFinished;
	}

	/**
	 * Reports false before initRootWidget instead of throwing.
	 */
	public final boolean isWidgetReady() {
		return (widgetManager == null) ? false : widgetManager.isReady();
	}

	public final void onPause() {
		if (widgetManager != null) {
			widgetManager.onPause();

			if (isDevMode()) {
				FloatBox.get(activity).onPause();
			}
		}
	}

	public final void onStop() {
		if (widgetManager != null) {
			widgetManager.onStop();

			if (isDevMode()) {
				FloatBox.get(activity).onStop();
			}
		}
	}

	public final void dispatchEvent(String pkName, Intent data, int eventtype) {
		if (widgetManager != null) {
			widgetManager.dispatchIntentEvent(pkName, data, eventtype);
		}
	}

	public final void onNetworkChanged(boolean connected, String type) {
		if (widgetManager != null) {
			widgetManager.onNetworkChanged(connected, type);
		}
	}

	public final void onNewIntent(Intent intent) {
		if (widgetManager != null) {
			widgetManager.onNewIntent(intent);
		}
	}

	public final void onPackageResult(boolean success, PackageInfo pkg) {
		if (widgetManager != null) {
			widgetManager.onPackageResult(success, pkg);
		}
	}

	/**
	 * The listener and the widget manager receive the event independently; either may be absent.
	 */
	public final void dispatchWebEvent(CoreWebView view, EventContext e) {
		if (listener != null) {
			listener.deliverHtml5Event(view, e.eventType, e.getData());
		}

		if (widgetManager != null) {
			widgetManager.sendEvent(e);
		}
	}

	public final void executeScript(String winName, String frameName, String evaluate) {
		if (widgetManager != null) {
			widgetManager.executeScript(winName, frameName, evaluate);
		}
	}

	public final void fireEvent(int eventType, JSONObject json) {
		if (widgetManager != null) {
			// Script-side events raised from native code carry no web view context, so both
			// constructor arguments are null and only the type and JSON payload are set.
			EventContext e = new EventContext(null, null);
			e.eventType = eventType;
			e.extra = json;
			widgetManager.sendEvent(e);
		}
	}
	
	public final void fireEventByName(String name, JSONObject json){
		// The event name is mapped to its numeric type through EventNames, then sent the same way
		// as fireEvent.
		fireEvent(EventNames.toType(name), json);
	}

	public final void loadAuthPage(String url) {
		// Requests that arrive before the first page finished are parked in pendingUrl and
		// replayed from onFirstPageFinished.
		if (!isFirstPageFinished()) {
			pendingUrl = url;
			return;
		}

		// The auth page opens as a modal, non-animated window named "msmAuth" that reloads even if
		// already open.
		LoadArgs args = new LoadArgs();
		args.name = "msmAuth";
		args.url = url;
		args.animated = false;
		args.modal = true;
		args.reload = true;
        args.build();

		widgetManager.load(args);
	}

	public final void loadWifiDebugUrl(final String url) {
		// Without a loaded root, the root window is opened first without animation; the widget
		// load is then posted as a Runnable through ThreadHelper instead of running inside this
		// call.
		if (!isRootLoaded()) {
			openWindow(null, true);
		}
		
		ThreadHelper.post(new Runnable() {
			@Override
			public void run() {
				loadWidget(WidgetInfo.fromUrl(url, "wifidebug"));	
			}
		});
	}
	
	public void onKeyEvent(int keyCode, boolean longPress){
		if (widgetManager != null) {
			widgetManager.onKeyEvent(keyCode, longPress);
		}	
	}
	
	public void onWindowFocusLost(){
		if (widgetManager != null) {
			widgetManager.onWindowFocusLost();
		}	
	}
	
	public void loadCloudAd(Object model) {
		if (widgetManager != null) {
			WidgetInfo wgtInfo = widgetManager.getRootWidgetInfo();
			// A null model gives an empty URL. A non-empty URL hands the model to
			// widgetManager.loadCloudAd; an empty one loads the prepared args, carrying the root
			// widget's config and source, as a modal, non-animated, non-bouncing window built for
			// ads.
			String url = model != null ? model.toString() : "";
			LoadArgs args = new LoadArgs();
			args.name = "cloud_start_ad";
			args.url = url;
			args.setConfig(wgtInfo.config);
			args.setSource(wgtInfo.source, wgtInfo.getPath(), wgtInfo.getType());
			if(!UrlUtil.isEmpty(args.url)){
				widgetManager.loadCloudAd(model);
			}else{
				args.animated = false;
				args.modal = true;
				args.reload = true;
				args.setBounces(false);
	            args.buildForAd();
	            widgetManager.load(args);
			}
		}
	}

	public boolean handleKeyDown(int keyCode) {
		// Returns false, meaning not handled, before initRootWidget.
		return (widgetManager == null) ? false : widgetManager.handleKeyDown(keyCode);
	}

	public void loadWidget(WidgetInfo wgtInfo) {
		if (widgetManager != null) {
			widgetManager.loadWidget(wgtInfo);
		}
	}

	public void openWindow(OpenArgs args, boolean animaDisabled) {
		if (widgetManager != null) {
			widgetManager.openWindow(args, animaDisabled);
		}
	}

	protected void attachWidget(Widget widget) {
		if (widgetManager != null) {
			widgetManager.attachWidget(widget);
		}
	}

	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The callback is invoked and then dropped, so each registration receives exactly one
		// result; the request code is not checked here.
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, data);
			activityResultCallback = null;
		}
	}

	public final String getAppParam() {
		// Returns the JSON text "{}" when no parameter was set.
		return (appParam != null) ? appParam : "{}";
	}

	public final void setAppParam(String appParam) {
		this.appParam = appParam;
	}

	public boolean isRootLoaded() {
		return widgetManager.isRootLoaded();
	}

	public void showFloatBox(final FloatBox.FloatBoxContext boxContext, boolean debug) {
		FloatBox floatBox = FloatBox.get(activity);
		floatBox.setup(boxContext.mode, boxContext.extra);
		// The click callback returns true or false according to this table. In dev mode with no
		// root loaded, it opens the root window and returns true; in dev mode with root loaded, it
		// returns false. Outside dev mode, an unconsumed context opens the window and returns
		// false, and a consumed context returns true.
		floatBox.setCallback(new FloatBox.FloatBoxCallback() {
			@Override
			public boolean onClick() {
				boolean ret = true;
				if (isDevMode()) {
					if (!isRootLoaded()) {
						openWindow(null, false);
					} else {
						ret = false;
					}
				} else if (!boxContext.isConsumed()) {
					openWindow(null, false);
					ret = false;
				}

				return ret;
			}
		});
		floatBox.setAppInfo(isAppDebug(), getRootWidgetInfo().appId);
		floatBox.setDebug(debug);

		// The FloatBox is per activity and reused, so repeated calls reconfigure it but show it
		// only once.
		if (!floatBox.isShown()) {
			floatBox.show();
		}
	}

	public void dismissFloatBox() {
		// In dev mode the box is kept visible for logging, so dismissal is skipped.
		if (!isDevMode()) {
			FloatBox.get(activity).dismiss();
		}
	}

	@InstanceMethod
	public final String getAppId() {
		// Values come from the AppConfig singleton captured in the constructor.
		return appConfig.getAppId();
	}

	@InstanceMethod
	public final String getAppKey() {
		return appConfig.getAppKey();
	}

	@InstanceMethod
	public final boolean isUrlInWhitelist(String url) {
		// An empty URL is rejected first; otherwise the root widget's whitelist is consulted
		// before the page helper's own rule.
		if (UrlUtil.isEmpty(url)) {
			return false;
		}

		boolean isWhiteList = getRootWidgetInfo().isInWhitelist(url);
		if (isWhiteList) {
			return true;
		}

		return pageHelper.isAllowed(url);
	}

	@InstanceMethod
	public final void onConsoleMessage(int severity, String tag, String text, ConsoleMessage consoleMessage) {
		// Only severity value 3 is passed on as a JS error; every message still reaches the
		// listener and, in dev mode, the FloatBox log.
		if (severity == 3) {
			notifyJsError(text);
		}

		if (listener != null) {
			listener.deliverConsoleMessage(consoleMessage);
		}

		if (isDevMode()) {
			FloatBox.get(activity).appendLog(severity, tag, text);
		}
	}

	public final void notifyJsError(String error) {
		// JS errors reach the listener only when the root widget is full screen.
		if (!isFullScreen()) {
			return;
		}

		if (listener != null) {
			listener.deliverJsError(error);
		}
	}

	@InstanceMethod
	public final void onProgressChanged(CoreWebView view, int newProgress) {
		if (listener != null) {
			// Listener callbacks receive the view's WebViewProvider, not the CoreWebView itself.
			listener.deliverProgressChanged(view.getWebViewProvider(), newProgress);
		}
	}

	@InstanceMethod
	public final void onPageStarted(CoreWebView view, String url, Bitmap favicon) {
		if (listener != null) {
			listener.deliverPageStarted(view.getWebViewProvider(), url, favicon);
		}
	}

	@InstanceMethod
	public final void onPageFinished(CoreWebView view, String url) {
		if (listener != null) {
			listener.deliverPageFinished(view.getWebViewProvider(), url);
		}
	}

	@InstanceMethod
	public final boolean shouldOverrideUrlLoading(CoreWebView view, String url) {
		if (listener != null) {
			// Without a listener the web view handles the URL itself, since false means not
			// overridden.
			return listener.requestShouldOverrideUrlLoading(view.getWebViewProvider(), url);
		}
		return false;
	}

	@InstanceMethod
	public final boolean shouldForbidAccess(String host, String module, String api) {
		boolean isForbidden = false;
		if (listener != null) {
			isForbidden = listener.requestShouldForbiddenAccess(host, module, api);
		}

		// In dev mode each API access is logged even when it is forbidden. The widget id comes
		// from the current widget, then the root widget, then the literal "YOUR_APP_ID" if both
		// are null.
		if (isDevMode()) {
			WidgetInfo current = getCurrentWidgetInfo();
			if (current == null) {
				current = getRootWidgetInfo();
			}
			String widgetId = current != null ? current.appId : "YOUR_APP_ID";
			FloatBox.get(activity).logApiAccess(module, api, widgetId);
		}

		return isForbidden;
	}

	@InstanceMethod
	public final boolean handleNativeAccess(CoreWebView view, UZModuleContext moduleContext) {
		if (listener != null) {
			return listener.requestNativeAccess(view.getWebViewProvider(), moduleContext);
		}
		return false;
	}

	@InstanceMethod
	public final void onReceivedTitle(CoreWebView view, String title) {
		if (listener != null) {
			listener.onReceivedPageTitle(view.getWebViewProvider(), title);
		}
	}

	@InstanceMethod
	public final void onFirstPageFinished() {
		// The flag is set before replaying pendingUrl; otherwise loadAuthPage would park the URL
		// again instead of loading it.
		firstPageFinished = true;

		if (pendingUrl != null) {
			loadAuthPage(pendingUrl);
			pendingUrl = null;
		}

		if (listener != null) {
			listener.onFirstPageFinish();
		}

		// 开发模式下弹出floatbox
		if (isDevMode()) {
			showFloatBox(new FloatBox.FloatBoxContext(0), true);
		}
	}

	@InstanceMethod
	public final boolean finishApp(boolean silent) {
		if (listener != null) {
			return listener.requestFinishApp(silent);
		}
		return false;
	}

	@InstanceMethod
	public final void setAppIdle(boolean idle, int second) {
		if (listener != null) {
			listener.requestAppidle(idle, second);
		}

	}

	@InstanceMethod
	public final boolean rebootApp(String appId) {
		if (listener != null) {
			return listener.requestRebootApp(appId);
		}
		return false;
	}

	@InstanceMethod
	public final boolean showCustomView(CustomView view, int requestedOrientation) {
		if (listener != null) {
			return listener.requestShowCustomView(view, requestedOrientation);
		}
		return false;
	}

	@InstanceMethod
	public final void hideCustomView() {
		if (listener != null) {
			listener.requestHideCustomView();
		}
	}

	@InstanceMethod
	public final void setOrientation(int orientation) {
		if (listener != null) {
			listener.requestOrientation(orientation);
		}
	}

	@InstanceMethod
	public final void setFullScreen(boolean fullscreen) {
		if (listener != null) {
			listener.requestFullScreen(fullscreen);
		}
	}

	@InstanceMethod
	public final void setKeepScreenOn(boolean ok) {
		if (listener != null) {
			listener.requestKeepScreenOn(ok);
		}
	}

	@InstanceMethod
	public boolean forceFinishWithAlert(String title, String text, String exitAppText) {
		if (listener != null) {
			return listener.requestForceFinishAppWidthAlert(title, text, exitAppText);
		}
		return false;
	}

	@InstanceMethod
	public boolean removeLaunchView(boolean force, AnimPair anim) {
		if (listener != null) {
			return listener.requestRemoveLaunchView(force, anim);
		}
		return false;
	}

	@InstanceMethod
	public boolean showLaunchView(boolean force, AnimPair anim) {
		if (listener != null) {
			return listener.requestShowLaunchView(force, anim);
		}
		return false;
	}

	@InstanceMethod
	public boolean handleIntentEvent(int intentType) {
		if (listener != null) {
			// event type 21 is only handed to the listener once
			if (intentType == 21) {
				// Because the flag is static, the first engine to pass type 21 on blocks it for
				// all engines. Without a listener the method returns false before the flag is
				// touched.
				if (sIntentHandled) {
					return false;
				}
				
				sIntentHandled = true;
			}
			return listener.requestHandlderIntent(intentType);
		}
		return false;
	}

	@InstanceMethod
	public boolean setScreenSecure(boolean isSecure) {
		if (listener != null) {
			return listener.requestScreenSecure(isSecure);
		}
		return false;
	}

	@InstanceMethod
	public boolean isImmerseState() {
		if (listener != null) {
			return listener.requestAppInImmerseState();
		}
		return false;
	}

	@InstanceMethod
	public boolean startActivityForResult(UZActivityResult callback, Intent it, int reId,
			boolean needResult) {
		// A new request is refused while an earlier callback is pending. A null callback is
		// allowed and simply registers nothing.
		if (activityResultCallback == null) {
			if (callback != null) {
				activityResultCallback = callback;
			}

			if (listener != null) {
				return listener.requestStartActivity(it, reId, needResult);
			}
		}
		return false;
	}
	
	@InstanceMethod
	public final int getVisualHeight(boolean toDip){
		if(listener != null){
			return listener.requestVisualHeight(toDip);
		}else if(rootLayout != null){
			return rootLayout.getHeight();
		}
		return 0;
	}
	
	@InstanceMethod
	public final int getVisualWidth(boolean toDip){
		if(listener != null){
			return listener.requestVisualWidth(toDip);
		}else if(rootLayout != null){
			return rootLayout.getWidth();
		}
		return 0;
	}
	
	/**
	 * Implemented by the host. The request methods decide or perform actions on the engine's
	 * behalf, and the deliver and on methods are notifications; boolean answers are passed back
	 * through the matching engine methods.
	 */
	public interface EngineListener {
		public boolean requestStartActivity(Intent intent, int requestCode, boolean needResult);
		
		public boolean requestShouldOverrideUrlLoading(WebViewProvider view, String uri);

		public boolean requestNativeAccess(WebViewProvider view, UZModuleContext moduleContext);

		public boolean requestShouldForbiddenAccess(String host, String module, String api);

		public boolean requestScreenSecure(boolean secure);

		public boolean requestAppInImmerseState();

		public boolean requestHandlderIntent(int intentType);

		public boolean requestShowLaunchView(boolean force, AnimPair anim);

		public boolean requestRemoveLaunchView(boolean force, AnimPair anim);

		public boolean requestForceFinishAppWidthAlert(String title, String text, String exitAppText);

		public boolean requestKeepScreenOn(boolean keep);

		public boolean requestFullScreen(boolean fullScreen);

		public boolean requestOrientation(int orientation);

		public boolean requestHideCustomView();

		public boolean requestShowCustomView(CustomView view, int requestedOrientation);

		public boolean requestRebootApp(String appId);

		public void requestAppidle(boolean idle, int second);

		public boolean requestFinishApp(boolean silent);

		public void onReceivedPageTitle(WebViewProvider view, String title);

		public void onFirstPageFinish();

		public void deliverConsoleMessage(ConsoleMessage consoleMessage);

		public void deliverProgressChanged(WebViewProvider view, int newProgress);

		public void deliverPageStarted(WebViewProvider view, String url, Bitmap favicon);

		public void deliverPageFinished(WebViewProvider view, String url);

		public void deliverHtml5Event(CoreWebView webView, int eventType, Object object);

		public void deliverJsError(String error);
		
		public int requestVisualHeight(boolean toDip);
		
		public int requestVisualWidth(boolean toDip);
	}
}
