/*
 * Applies a dialog open or close report from the page on the UI thread, updating the activity's
 * dialog state and its close button.
 */
package com.fenretix.sdk;

import android.view.View;

class ShowDialogTask implements Runnable{
	final FenretixPayActivity host;
	final String action;
	final String param;
	ShowDialogTask(FenretixPayActivity host,String action,String param){
		this.host=host;
		this.action=action;
		this.param=param;
	}
	
	@Override
	public void run() {
		try {
			// Any action other than "open", including "close", counts as closing, and the button
			// reappears only if the current page allows it.
			if(FenretixPayActivity.OPEN_ACTION.equals(action)){
				host.dialogOpen=true;
				host.closeButton.setVisibility(View.GONE);
			}
			else{
				host.dialogOpen=false;
				if(host.showCloseButton){
					host.closeButton.setVisibility(View.VISIBLE);
				}
			}
			
			host.dialogParam=param;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
