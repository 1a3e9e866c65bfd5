/*
 * Null, empty and whitespace-only URLs all count as empty.
 */
package com.uzmap.pkg.uzcore;

public class UrlUtil {
	public static boolean isEmpty(String url) {
		return url == null || url.trim().length() == 0;
	}
}
