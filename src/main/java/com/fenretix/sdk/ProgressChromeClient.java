/*
 * Drives the activity's progress bar from WebView load progress: below 100 it shows the bar and
 * sets its value, and at 100 it hides the bar.
 */
package com.fenretix.sdk;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {
	final FenretixPayActivity activity;
	ProgressChromeClient(FenretixPayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (newProgress >= 100) {
			// The bar already exists here, because initViews creates it before the WebView starts
			// loading.
			activity.progressBar.setVisibility(View.GONE); // 加载完网页进度条消失
		}else {
			if (activity.progressBar.getVisibility() == View.GONE) {
				activity.progressBar.setVisibility(View.VISIBLE); // 开始加载网页时显示进度条
			}	
			activity.progressBar.setProgress(newProgress); // 更新进度
		}
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
	}
}
