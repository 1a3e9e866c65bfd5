/*
 * Maps an event name to its index in NAMES, and the index back through NAMES. The order of the
 * array is what every event type means, e.g. appintent is 4, so inserting a name shifts all later
 * types.
 */
package com.uzmap.pkg.uzcore;

/**
 * The names of the DOM events sent to pages; an event type is an index in NAMES.
 */
public class EventNames {
	public static final String[] NAMES = {
		"resume", "pause", "online", "offline", "appintent", "packageresult", "keyevent", "blur"
	};

	/**
	 * Returns -1 for a name that is not in NAMES.
	 */
	public static int toType(String name) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
