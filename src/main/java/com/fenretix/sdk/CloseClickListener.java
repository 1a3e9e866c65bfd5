/*
 * Turns a tap on the payment screen's close button into finishing that screen and reporting its
 * current result.
 */
package com.fenretix.sdk;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final FenretixPayActivity activity;
	CloseClickListener(FenretixPayActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.finishWithResult();
	}

}
