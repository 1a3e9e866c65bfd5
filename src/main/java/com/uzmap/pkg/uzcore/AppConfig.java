/*
 * Reads widget/config.json lazily, through AppRuntime's context, on the first getInstance call, so
 * that call must follow AppRuntime.init. Any failure, from a missing file to bad JSON, leaves an
 * empty config object.
 */
package com.uzmap.pkg.uzcore;

import com.uzmap.pkg.uzapp.AppRuntime;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The app's config, read once from assets widget/config.json.
 */
public class AppConfig {
	private static AppConfig sInstance;
	private JSONObject config;

	private AppConfig() {
		try {
			InputStream in = AppRuntime.getContext().getAssets().open("widget/config.json");
			// The \\A delimiter makes next return the whole stream as one token; an empty file
			// makes next throw, which also ends in the empty config.
			config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
		} catch (Exception e) {
			config = new JSONObject();
		}
	}

	public static synchronized AppConfig getInstance() {
		if (sInstance == null) {
			sInstance = new AppConfig();
		}
		return sInstance;
	}

	public JSONObject getConfig() {
		return config;
	}

	public String getAppId() {
		return config.optString("id");
	}

	public String getAppKey() {
		return config.optString("key");
	}
}
