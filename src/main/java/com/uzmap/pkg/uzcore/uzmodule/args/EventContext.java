/*
 * The sender and frame name are fixed at construction, while eventType and extra are filled in
 * afterwards. getData returns extra, which is null when none was set.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.CoreWebView;

import org.json.JSONObject;

/**
 * An event for the pages: its type (an index in EventNames.NAMES), its extra and the window that
 * sent it, which does not get it back.
 */
public class EventContext {
	public final CoreWebView view;
	public final String frameName;
	public int eventType;
	public JSONObject extra;

	public EventContext(CoreWebView view, String frameName) {
		this.view = view;
		this.frameName = frameName;
	}

	public Object getData() {
		return extra;
	}
}
