/*
 * Hosts a payment page in a WebView and turns its navigation into one result code. onCreate reads
 * the callback and payment URLs from the launching intent, builds a progress bar, a WebView and a
 * hidden close button, then loads the payment URL. PayWebViewClient watches each navigation: a URL
 * starting with the callback URL sets SUCCESS, while an error-page URL or a load error sets FAIL,
 * and either one finishes the screen through finishWithResult. Page script calls setShowDialog to
 * report a dialog opening or closing. ShowDialogTask applies that report on the UI thread to the
 * shared dialogOpen, dialogParam and close-button state, which the back key also reads.
 */
package com.fenretix.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FenretixPayActivity extends Activity {

	private WebView webView;
	
	//回调地址
	private String callbackUrl;
	//支付链接地址
	private String payUrl;
	private static final String REDIRECT_URL_KEY = "redirectUrl";
	static final String OPEN_ACTION="open";
	private static final String CLOSE_ACTION="close";
	private static final String PAYMENT_SUCCESS_PATH="/receipt/paymentSuccess";
	private static final String AJAX_LOADING_PATH="/receipt/expressPay/ajax_loadPaymenting";
	private static final String EXPRESS_PAYMENTING_PATH="/receipt/expressPay/expressPaymenting";
	ImageView closeButton;
	private RelativeLayout rootLayout;
	/**
	 * Starts as FAIL, so leaving by the close button, by the back key or because of a bad intent
	 * reports failure unless the callback URL was reached first.
	 */
	private int resultCode = PayResultSender.FAIL;
	/**
	 * Resource id of the close icon taken from the intent. A value of 0, meaning absent or not
	 * found, keeps the close button hidden, because onPageFinished shows it only when this is
	 * positive.
	 */
	private int drawableId;
	ProgressBar  progressBar;
	/**
	 * dialogOpen and dialogParam are set by ShowDialogTask from page script; while a dialog is
	 * open, the back key asks the page to close it with dialogParam instead of navigating back.
	 */
	boolean dialogOpen=false;
	/**
	 * Set to false on success and payment-in-progress pages, so on those pages neither the back
	 * key's dialog path nor a closing dialog brings the close button back.
	 */
	boolean showCloseButton=true;
	String dialogParam;
	
	private View.OnClickListener closeClickListener=new CloseClickListener(this);
	
	/** chrome 客户端 */
	private WebChromeClient chromeClient = new ProgressChromeClient(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parseIntent();
		// parseIntent has already reported FAIL and finished when the intent is unusable.
		if (!isFinishing()) {
			initViews();
		}
	}
	
	/**
	 * Detaches the views and tears down the WebView: it blanks the page and clears cache, form
	 * data, clients and history before destroy(). Any exception thrown here is only printed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			rootLayout.removeAllViews();
			
			webView.loadUrl("about:blank");
			webView.stopLoading();
			webView.clearCache(true);
			webView.clearFormData();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.clearHistory();
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭并设置返回的结果
	 */
	final void finishWithResult() {
		// The result goes to whatever Handler is registered in FenretixPayUtil at this moment, or is
		// dropped if none is.
		finish();
		// Sends whatever resultCode holds at this moment, so each caller that means success or
		// failure sets resultCode before calling here.
		PayResultSender.sendResult(resultCode);
	}
	
	
	/**
	 * Builds the layout in code: a 5 px progress bar at the top, the WebView below it with a
	 * matching 5 px top margin, and the close button in the top-right corner, kept GONE until
	 * onPageFinished decides to show it. It then configures the WebView, registers the script
	 * bridge and starts loading payUrl.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void initViews() {
		
		rootLayout = new RelativeLayout(this);
		LayoutParams rootLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootLayoutParams);
		
		// 构造进度条
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); // 加载动画样式
		progressBar.setMax(100);
		LayoutParams progressBarParams = new LayoutParams(LayoutParams.MATCH_PARENT, 5); // 位置（填充屏幕）
		progressBar.setLayoutParams(progressBarParams);
		rootLayout.addView(progressBar);	
		
		//构造载入显示页面
		webView = new WebView(this);
		LayoutParams webViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webViewParams.topMargin=5;
		webView.setLayoutParams(webViewParams);
		rootLayout.addView(webView);
		
		//构造关闭按钮
		closeButton=new ImageView(this);
		closeButton.setClickable(true);
		int buttonSize=dip2px(this,45);
		int padding=dip2px(this, 20);
		// The icon is a square 20 dp on each side, centred in a 45 dp band below the 5 px bar. At
		// density 2.0 the sides are 40 px, and the top margin is (90 - 40) / 2 + 5 = 30 px.
		LayoutParams closeButtonParams=new LayoutParams(padding,padding);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		closeButtonParams.topMargin=((buttonSize-padding)/2)+5;
		closeButtonParams.rightMargin=padding;
		closeButton.setLayoutParams(closeButtonParams);
	     
		closeButton.setOnClickListener(closeClickListener);
		rootLayout.addView(closeButton);
		closeButton.setVisibility(View.GONE);
		
		
		setContentView(rootLayout);
		
		WebSettings settings = webView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存：
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setDefaultTextEncodingName("UTF-8");
		// 与js交互
		webView.addJavascriptInterface(new WebAppInterface(), "androidInterface");
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(new PayWebViewClient());
		webView.loadUrl(payUrl);
		// Comes from FenretixPayUtil.pay. When the intent has no id this is 0, which leaves the
		// button without an image and keeps it hidden.
		drawableId=getIntent().getIntExtra(FenretixPayUtil.DRAWABLE_ID_KEY, 0);
		Log.i("wiki","drawableId:"+drawableId);
		if(drawableId>0){
			closeButton.setImageResource(drawableId);
		}
	}
	
	/**
	 * Converts dp to pixels by screen density, rounding to the nearest pixel: 45 dp at density 1.5
	 * gives (int)(67.5 + 0.5) = 68.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * 从Intent中读取回调地址和支付链接
	 */
	private void parseIntent() {
		try {
			
			// Both extras come from the intent built by FenretixPayUtil.pay.
			callbackUrl = getIntent().getStringExtra(FenretixPayUtil.PAY_CALLBACK_URL_KEY);

			// Defaults payUrl to the raw responseData string, which stays in use when the JSON has
			// no redirectUrl field.
			payUrl = getIntent().getStringExtra(FenretixPayUtil.RESPONSE_DATA_KEY);

			String responseData = getIntent().getStringExtra(FenretixPayUtil.RESPONSE_DATA_KEY);
			// responseData must parse as a JSON object. A string that is not JSON falls to the
			// catch and ends the screen with FAIL.
			JSONObject json = new JSONObject(responseData);
			if (json.has(REDIRECT_URL_KEY)) {
				payUrl = json.getString(REDIRECT_URL_KEY);
			}			
			//回调链接或支付链接为空时,直接结束
			if(payUrl==null||"".equals(payUrl)
					||callbackUrl==null||"".equals(callbackUrl)){
				// Reports FAIL because resultCode still holds its initial value; onCreate then
				// sees isFinishing() and skips building the views.
				finishWithResult();
			}
		} catch (Exception e) {
			finishWithResult();
		}
	}

	
	private boolean isErrorPage(String url) {
		String pattern = ".+/error/page/[0-9a-zA-Z]+$";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(url);
		return m.matches();
	}

	/**
	 * Handles the back key in order: close an open page dialog through its script function,
	 * otherwise step back in WebView history, otherwise finish with the current result. If either
	 * of the first two steps throws, control falls through to finishing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// All three conditions come from the page: showCloseButton from the current URL in
				// onPageFinished, and dialogOpen and dialogParam from setShowDialog.
				if(showCloseButton&&dialogOpen&&dialogParam!=null){
					webView.loadUrl("javascript:closeDialogForAndroid('" + dialogParam + "')");
					return true;
				}
				if (webView.canGoBack()) {
					webView.goBack();
					return true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finishWithResult();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** 
     * 定义js接口类，对Android方法进行封装，暴露此类接口用来JS调用 
     */  
    class WebAppInterface {  
        /**
         * Runs on a WebView background thread rather than the UI thread, so the state change is
         * posted with runOnUiThread. Calls with a null argument, or calls made before the close
         * button exists, are dropped.
         */
        @JavascriptInterface  
        public void setShowDialog(String action,String param) {
                if(action!=null&&param!=null&&closeButton!=null){
        			runOnUiThread(new ShowDialogTask(FenretixPayActivity.this,action, param));
                }
        }
    }
	
	/**
	 * Decides the payment result from the URLs the WebView visits, and shows or hides the close
	 * button for each page.
	 */
	private class PayWebViewClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Refuses to load any page whose certificate check reports an error, whatever the
			// error is.
			handler.cancel();
		}
		

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			//控制关闭按钮
            try {
				// Pages whose URL contains a success or payment-in-progress path hide the close
				// button and turn off the back key's dialog path. Every other page shows the
				// button, but only when an icon was found.
				if(url.contains(PAYMENT_SUCCESS_PATH)||url.contains(AJAX_LOADING_PATH)||url.contains(EXPRESS_PAYMENTING_PATH))
				{
					if(closeButton!=null){
						closeButton.setVisibility(View.GONE);
						
					}
					showCloseButton=false;
				}
				else{
					if(closeButton!=null&&drawableId>0){
						showCloseButton=true;
						closeButton.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// 到达回调地址为成功，到达错误页面为失败
			if (!TextUtils.isEmpty(url)) {
				if (url.startsWith(callbackUrl)) {
					resultCode = PayResultSender.SUCCESS;
					finishWithResult();
				} else if (isErrorPage(url)) {
					resultCode = PayResultSender.FAIL;
					finishWithResult();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error reported through this callback ends the payment with FAIL.
			resultCode = PayResultSender.FAIL;
			finishWithResult();
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("wiki", "url:" + url);
			if (!TextUtils.isEmpty(url)) {
				// Hands mail, map and phone links to another app through ACTION_VIEW. If no app
				// can open the link, the exception is printed and the WebView still does not load
				// it.
				if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
				if (url.startsWith(callbackUrl)) {
					resultCode = PayResultSender.SUCCESS;
					finishWithResult();
					return true;
				}
				if (isErrorPage(url)) {
					resultCode = PayResultSender.FAIL;
					finishWithResult();
					return true;
				}
			}
			// Every other URL is loaded in this same WebView, and returning true keeps the WebView
			// from loading it a second time on its own.
			view.loadUrl(url);
			return true;
		}

	}// #WebViewClient

}
