/*
 * An immutable record of module, api and the param string, which is kept here as raw, unparsed
 * JSON text.
 */
package com.uzmap.pkg.uzcore.uzmodule;

/**
 * One call of a native module's api from a page, with its JSON param.
 */
public class UZModuleContext {
	public final String module;
	public final String api;
	public final String param;

	public UZModuleContext(String module, String api, String param) {
		this.module = module;
		this.api = api;
		this.param = param;
	}
}
