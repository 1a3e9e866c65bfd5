/*
 * Wraps one WebView with JavaScript on and routes its page, chrome and bridge callbacks to the
 * owning engine, passing itself as the window. Navigation decisions, titles, console messages and
 * full-screen video all go through engine methods, so this class holds no policy of its own. Page
 * script reaches native code through the uzBridge object. A call runs on the UI thread only when
 * engine.isUrlInWhitelist accepts the page URL and engine.shouldForbidAccess does not forbid its
 * host. sendEvent turns a named event into an EventContext for the engine.
 */
package com.uzmap.pkg.uzcore;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.uzmap.pkg.common.thread.ThreadHelper;
import com.uzmap.pkg.openapi.WebViewProvider;
import com.uzmap.pkg.uzcore.external.view.CustomView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.args.EventContext;

import org.json.JSONObject;

/**
 * One named page window, holding its WebView. Its clients and its "uzBridge" JS interface hand
 * everything to the engine. It holds the WebView rather than extending it, because WebView's own
 * getWebViewProvider returns another type.
 */
@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface", "ViewConstructor" })
public class CoreWebView extends FrameLayout implements WebViewProvider {
	// The key of this window in WidgetManager's map, and the frame name its events carry.
	final String name;
	final WebView webView;
	/** Kept open by Back. */
	boolean modal;
	private final CoreEngine engine;

	public CoreWebView(CoreEngine engine, String name) {
		// Built on the engine's activity, so the engine must already have one.
		super(engine.getActivity());
		this.engine = engine;
		this.name = name;
		webView = new WebView(engine.getActivity());
		addView(webView);
		// JavaScript must be on for the bridge and for the DOM events WidgetManager runs with
		// evaluateJavascript.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new CoreClient());
		webView.setWebChromeClient(new CoreChromeClient());
		// Added before any URL loads, so the first page already sees window.uzBridge.
		webView.addJavascriptInterface(new Bridge(), "uzBridge");
	}

	public WebViewProvider getWebViewProvider() {
		// The window is its own WebViewProvider for listener callbacks.
		return this;
	}

	private class CoreClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			engine.onPageStarted(CoreWebView.this, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			engine.onPageFinished(CoreWebView.this, url);
			// Checked on every finish, in every window; the first-page hook runs whenever the
			// engine still reports no finished first page.
			if (!engine.isFirstPageFinished()) {
				engine.onFirstPageFinished();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The engine's answer decides: true stops the WebView from loading the URL itself.
			return engine.shouldOverrideUrlLoading(CoreWebView.this, url);
		}
	}

	private class CoreChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			engine.onProgressChanged(CoreWebView.this, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			engine.onReceivedTitle(CoreWebView.this, title);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage message) {
			// Passes the level as its enum ordinal, plus the source and text; returning true marks
			// the message as handled, so the WebView does not log it by default.
			engine.onConsoleMessage(message.messageLevel().ordinal(), message.sourceId(), message.message(), message);
			return true;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// The page's full-screen view goes to the engine with no orientation preference.
			engine.showCustomView(new CustomView(view, callback), ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		@Override
		public void onHideCustomView() {
			engine.hideCustomView();
		}
	}

	/**
	 * Called by page script off the UI thread, so each call is posted to it.
	 */
	class Bridge {
		@JavascriptInterface
		public void call(final String module, final String api, final String param) {
			ThreadHelper.post(new Runnable() {
				@Override
				public void run() {
					// Read when the post runs, on the UI thread where getUrl must be called; the
					// page may have moved on since the script made the call.
					String url = webView.getUrl();
					// A call that fails either check is dropped, with no reply to the page.
					if (engine.isUrlInWhitelist(url) && !engine.shouldForbidAccess(Uri.parse(url).getHost(), module, api)) {
						engine.handleNativeAccess(CoreWebView.this, new UZModuleContext(module, api, param));
					}
				}
			});
		}

		@JavascriptInterface
		public void sendEvent(final String name, final String extraJson) {
			ThreadHelper.post(new Runnable() {
				@Override
				public void run() {
					// The window's name doubles as the frame name, and the sender is recorded so
					// it does not get its own event back.
					EventContext e = new EventContext(CoreWebView.this, CoreWebView.this.name);
					// A name not in EventNames gives type -1.
					e.eventType = EventNames.toType(name);
					try {
						// Malformed extraJson leaves extra null, and the event still goes on
						// without a detail.
						e.extra = new JSONObject(extraJson);
					} catch (Exception ignored) {
						// no extra
					}
					engine.dispatchWebEvent(CoreWebView.this, e);
				}
			});
		}
	}
}
