/*
 * One process-wide map shared by every caller; as a HashMap it is not synchronized.
 */
package com.uzmap.pkg.uzcore.cache;

import java.util.HashMap;

/**
 * Values kept for the life of an engine; cleared when it is destroyed.
 */
public class SessionCache extends HashMap<String, Object> {
	private static final SessionCache sInstance = new SessionCache();

	public static SessionCache getInstance() {
		return sInstance;
	}
}
