package com.uzmap.pkg.openapi;

/**
 * A page window as the host sees it in EngineListener callbacks.
 */
public interface WebViewProvider {
}
