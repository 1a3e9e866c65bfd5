/*
 * Runs the pay SDK under Robolectric the way a host activity would. setUp registers a main-looper
 * Handler that copies every result message into results. Each test then drives FenretixPayUtil, or
 * the page activity it starts, and status() drains the looper and reads the status field of the
 * single result. The page is rebuilt from the Intent that pay() started, and its WebView's client
 * and chrome client are called directly to simulate navigation, errors and progress. tearDown
 * removes the handler so the registration does not outlive the test.
 */
package com.fenretix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The SDK as a host app runs it: FenretixPayUtil, then the payment page it starts. */
@RunWith(RobolectricTestRunner.class)
public class FenretixPayTest {
	private static final String CALLBACK = "https://shop.test/cb";
	private static final String DATA = "{\"redirectUrl\":\"https://pay.test/start\"}";
	private final List<Message> results = new ArrayList<Message>();
	private Activity host;
	private FenretixPayUtil util;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		util = FenretixPayUtil.getInstance(host);
		util.registerHandleCallback(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copies the message because the Looper recycles the original once handleMessage
				// returns, which would clear what and obj before the test reads them.
				results.add(Message.obtain(msg));
			}
		});
	}

	@After
	public void tearDown() {
		util.removeHandleCallback();
	}

	/**
	 * Idles the main looper first because the Handler only sees results once that looper runs. It
	 * then requires exactly one result, so a missing or duplicate report fails the test.
	 */
	private String status() throws JSONException {
		ShadowLooper.idleMainLooper();
		assertEquals(1, results.size());
		return new JSONObject((String) results.get(0).obj).getString("status");
	}

	/**
	 * Calls pay() and then builds the page activity from the Intent that pay() started, so the
	 * page gets the same extras a real launch would pass.
	 */
	private FenretixPayActivity open(String responseData) {
		util.pay(responseData, CALLBACK);
		Intent started = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(FenretixPayActivity.class, started).setup().get();
	}

	/**
	 * Depends on the page layout: the content view's first child is a ViewGroup whose second child
	 * is the WebView. Reordering that layout breaks every test that uses this helper.
	 */
	private static WebView webView(Activity pay) {
		ViewGroup root = (ViewGroup) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0);
		return (WebView) root.getChildAt(1);
	}

	private static WebViewClient client(Activity pay) {
		return shadowOf(webView(pay)).getWebViewClient();
	}

	@Test
	public void resultsReachTheRegisteredHandlerUntilRemoved() throws JSONException {
		// The three arrays are parallel, giving the expected what and status for each code. For
		// example, FAIL arrives with what 10001 and status FAIL, and every result also carries
		// exceptionCode and message.
		int[] codes = { PayResultSender.SUCCESS, PayResultSender.FAIL, PayResultSender.WAIT_CONFIRM };
		int[] whats = { 0, 10001, 10002 };
		String[] statuses = { "SUCCESS", "FAIL", "WAIT_CONFIRM" };
		for (int i = 0; i < codes.length; i++) {
			PayResultSender.sendResult(codes[i]);
			ShadowLooper.idleMainLooper();
			assertEquals(whats[i], results.get(i).what);
			JSONObject obj = new JSONObject((String) results.get(i).obj);
			assertEquals(statuses[i], obj.getString("status"));
			assertTrue(obj.has("exceptionCode") && obj.has("message"));
		}
		// After removal, a further SUCCESS must not be recorded, so the count stays at the three
		// results from the loop.
		util.removeHandleCallback();
		PayResultSender.sendResult(PayResultSender.SUCCESS);
		ShadowLooper.idleMainLooper();
		assertEquals(3, results.size());
	}

	@Test
	public void payStartsThePageWithCallbackDataAndCloseIcon() {
		util.pay(DATA, CALLBACK);
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(FenretixPayActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(CALLBACK, started.getStringExtra(FenretixPayUtil.PAY_CALLBACK_URL_KEY));
		assertEquals(DATA, started.getStringExtra(FenretixPayUtil.RESPONSE_DATA_KEY));
		// The close icon is looked up by resource name in the host package. It must exist and must
		// be the id passed in the drawable extra.
		int icon = host.getResources().getIdentifier("close_icon", "drawable", host.getPackageName());
		assertTrue(icon > 0);
		assertEquals(icon, started.getIntExtra(FenretixPayUtil.DRAWABLE_ID_KEY, -1));
		// Starting the page reports nothing yet; a result only arrives when the page ends.
		assertTrue(results.isEmpty());
	}

	@Test
	public void payWithAnEmptyArgumentFailsAndStartsNothing() throws JSONException {
		// An empty response and a null callback are each rejected. Two results arrive, the second
		// with what 10001 (FAIL), and no activity is started.
		util.pay("", CALLBACK);
		util.pay(DATA, null);
		ShadowLooper.idleMainLooper();
		assertEquals(2, results.size());
		assertEquals(10001, results.get(1).what);
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void pageLoadsRedirectUrlAndReachingTheCallbackSucceeds() throws JSONException {
		FenretixPayActivity pay = open(DATA);
		assertEquals("https://pay.test/start", shadowOf(webView(pay)).getLastLoadedUrl());
		// A page start at the callback URL with a query appended counts as reaching the callback.
		// The page finishes and reports SUCCESS.
		client(pay).onPageStarted(webView(pay), CALLBACK + "?order=1", null);
		assertTrue(pay.isFinishing());
		assertEquals("SUCCESS", status());
	}

	@Test
	public void navigationRulesOfThePage() throws JSONException {
		FenretixPayActivity pay = open(DATA);
		WebView web = webView(pay);
		// Ordinary links load in the same WebView and are reported as handled, while a tel: link
		// is handed to the system as an ACTION_VIEW intent.
		assertTrue(client(pay).shouldOverrideUrlLoading(web, "https://pay.test/next"));
		assertEquals("https://pay.test/next", shadowOf(web).getLastLoadedUrl());
		client(pay).shouldOverrideUrlLoading(web, "tel:123");
		assertEquals(Intent.ACTION_VIEW, shadowOf(pay).getNextStartedActivity().getAction());
		final boolean[] cancelled = { false };
		// SSL errors are cancelled rather than proceeded, and on their own they do not close the
		// page.
		client(pay).onReceivedSslError(web, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
		assertFalse(pay.isFinishing());
		// Loading the exact callback URL through shouldOverrideUrlLoading also finishes the page
		// with SUCCESS.
		assertTrue(client(pay).shouldOverrideUrlLoading(web, CALLBACK));
		assertTrue(pay.isFinishing());
		assertEquals("SUCCESS", status());
	}

	@Test
	public void errorPageFails() throws JSONException {
		FenretixPayActivity pay = open(DATA);
		// A URL on the error page path finishes the page with FAIL.
		client(pay).shouldOverrideUrlLoading(webView(pay), "https://pay.test/error/page/E01");
		assertTrue(pay.isFinishing());
		assertEquals("FAIL", status());
	}

	@Test
	public void loadErrorFails() throws JSONException {
		FenretixPayActivity pay = open(DATA);
		// A load error for the start page finishes the page with FAIL.
		client(pay).onReceivedError(webView(pay), -2, "no host", "https://pay.test/start");
		assertTrue(pay.isFinishing());
		assertEquals("FAIL", status());
	}

	@Test
	public void responseDataThatIsNotJsonFails() throws JSONException {
		// Response data that does not parse as JSON finishes the page while it is being created.
		assertTrue(open("https://pay.test/plain").isFinishing());
		assertEquals("FAIL", status());
	}

	@Test
	public void closeButtonAndPageDialogs() throws JSONException {
		FenretixPayActivity pay = open(DATA);
		WebView web = webView(pay);
		// The close button is hidden at first and stays hidden on a paymentSuccess page. It only
		// appears once another page finishes.
		assertEquals(View.GONE, pay.closeButton.getVisibility());
		client(pay).onPageFinished(web, "https://pay.test/receipt/paymentSuccess");
		assertEquals(View.GONE, pay.closeButton.getVisibility());
		client(pay).onPageFinished(web, "https://pay.test/start");
		assertEquals(View.VISIBLE, pay.closeButton.getVisibility());

		FenretixPayActivity.WebAppInterface js = (FenretixPayActivity.WebAppInterface) shadowOf(web)
				.getJavascriptInterface("androidInterface");
		// The main looper is idled after each dialog call before the button is checked. An open
		// dialog hides the close button, and Back asks the page to close that dialog by its id
		// instead of navigating.
		js.setShowDialog("open", "d1");
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, pay.closeButton.getVisibility());
		pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:closeDialogForAndroid('d1')", shadowOf(web).getLastLoadedUrl());
		js.setShowDialog("close", "d1");
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, pay.closeButton.getVisibility());
		// With the dialog closed and history available, Back goes back in the WebView once instead
		// of closing the page.
		shadowOf(web).setCanGoBack(true);
		pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		// Closing through the button counts as a failed payment.
		pay.closeButton.performClick();
		assertTrue(pay.isFinishing());
		assertEquals("FAIL", status());
	}

	@Test
	public void otherKeysKeepThePageAndBackOnTheFirstPageFails() throws JSONException {
		FenretixPayActivity pay = open(DATA);
		// A key other than Back leaves the page open. Back with no history and no dialog finishes
		// the page with FAIL.
		pay.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(pay.isFinishing());
		pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(pay.isFinishing());
		assertEquals("FAIL", status());
	}

	@Test
	public void progressBarFollowsThePage() {
		FenretixPayActivity pay = open(DATA);
		WebView web = webView(pay);
		// The bar is visible and shows the value while progress is below 100, and is hidden at
		// 100.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, pay.progressBar.getVisibility());
		assertEquals(40, pay.progressBar.getProgress());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, pay.progressBar.getVisibility());
	}

	@Test
	public void tenpayHandsTheRequestToWechatWhichIsAbsentHere() throws JSONException {
		// The app params are complete, yet the request fails because WeChat is absent in this
		// environment, so TenpayTask reports FAIL.
		JSONObject params = new JSONObject().put("appid", "wx1").put("partnerid", "p").put("prepayid", "pp")
				.put("package", "Sign=WXPay").put("noncestr", "n").put("timestamp", "1").put("sign", "s");
		util.tenpay(new JSONObject().put("appParams", params.toString()).toString(), CALLBACK);
		assertEquals("FAIL", status());
	}

	@Test
	public void tenpayErrors() throws JSONException {
		// Data that is not JSON, or JSON without appParams, throws JSONException to the caller and
		// sends no result. An appParams value that is itself not JSON reaches TenpayTask, which
		// reports FAIL.
		for (String data : new String[] { "not json", "{}" }) {
			try {
				util.tenpay(data, CALLBACK);
				fail("JSONException expected for " + data);
			} catch (JSONException expected) {
				// thrown to the caller, nothing sent
			}
		}
		util.tenpay("{\"appParams\":\"not json\"}", CALLBACK);
		assertEquals("FAIL", status());
	}
}
