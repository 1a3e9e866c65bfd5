/*
 * An immutable widget record whose fullScreen is read from the config once, at construction.
 * fromUrl builds one with an empty config, so such a widget is never full screen and its whitelist
 * accepts nothing.
 */
package com.uzmap.pkg.uzcore.widget;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A widget: its id, its start page (source) and its config, whose "access" list is its URL
 * whitelist.
 */
public class WidgetInfo {
	public static final int TYPE_LOCAL = 0;
	public static final int TYPE_REMOTE = 1;

	public final String appId;
	public final String source;
	public final JSONObject config;
	public final boolean fullScreen;

	public WidgetInfo(String appId, String source, JSONObject config) {
		this.appId = appId;
		this.source = source;
		this.config = config;
		this.fullScreen = config.optBoolean("fullScreen");
	}

	public static WidgetInfo fromUrl(String url, String appId) {
		return new WidgetInfo(appId, url, new JSONObject());
	}

	/**
	 * The source's folder, ending in "/".
	 */
	public String getPath() {
		return source.substring(0, source.lastIndexOf('/') + 1);
	}

	public int getType() {
		// Only file: sources are local; http, https or anything else counts as remote.
		return source.startsWith("file:") ? TYPE_LOCAL : TYPE_REMOTE;
	}

	public boolean isInWhitelist(String url) {
		JSONArray access = config.optJSONArray("access");
		for (int i = 0; access != null && i < access.length(); i++) {
			String prefix = access.optString(i);
			// A plain prefix match; empty entries are skipped so they can't match every URL.
			if (prefix.length() > 0 && url.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
