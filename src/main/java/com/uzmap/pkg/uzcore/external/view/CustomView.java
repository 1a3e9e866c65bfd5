/*
 * An immutable holder: AppActivity adds the view when shown, and calls the callback after removing
 * it on hide.
 */
package com.uzmap.pkg.uzcore.external.view;

import android.view.View;
import android.webkit.WebChromeClient.CustomViewCallback;

/**
 * A page's full-screen view (a video, say) and the callback to call once it is hidden.
 */
public class CustomView {
	public final View view;
	public final CustomViewCallback callback;

	public CustomView(View view, CustomViewCallback callback) {
		this.view = view;
		this.callback = callback;
	}
}
