/*
 * Public fields that callers set directly; animated starts out true.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

/**
 * Which window to open, at which url.
 */
public class OpenArgs {
	public String name;
	public String url;
	public boolean animated = true;
}
