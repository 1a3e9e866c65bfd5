/*
 * Wraps a WidgetInfo as the engine's current widget.
 */
package com.uzmap.pkg.uzcore;

import com.uzmap.pkg.uzcore.widget.WidgetInfo;

/**
 * A widget attached to the engine.
 */
public class Widget {
	final WidgetInfo info;

	public Widget(WidgetInfo info) {
		this.info = info;
	}
}
