/*
 * Adds load options to an open request, plus the widget's source, path and type, which setSource
 * sets together. build then resolves a relative url against that path.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UrlUtil;

import org.json.JSONObject;

/**
 * A window load: a modal window stays on Back, reload loads an open window again, and bounces
 * off stops over-scrolling.
 */
public class LoadArgs extends OpenArgs {
	public boolean modal;
	public boolean reload;
	public boolean bounces = true;
	public JSONObject config;
	public String source;
	public String path;
	public int type;

	public void setConfig(JSONObject config) {
		this.config = config;
	}

	public void setSource(String source, String path, int type) {
		this.source = source;
		this.path = path;
		this.type = type;
	}

	public void setBounces(boolean bounces) {
		this.bounces = bounces;
	}

	/**
	 * Resolves a url without a scheme against the widget's path.
	 */
	public void build() {
		if (url != null && path != null && !url.contains(":")) {
			url = path + url;
		}
	}

	/**
	 * An ad with no url of its own shows the widget's source.
	 */
	public void buildForAd() {
		// A null or blank url takes the source, which build then leaves alone when it already has
		// a scheme.
		if (UrlUtil.isEmpty(url)) {
			url = source;
		}
		build();
	}
}
