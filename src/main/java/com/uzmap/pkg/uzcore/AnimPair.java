/*
 * An immutable pair of animations; callers check each one for null before starting it.
 */
package com.uzmap.pkg.uzcore;

import android.view.animation.Animation;

/**
 * The animations a view enters and leaves with; either may be null.
 */
public class AnimPair {
	public final Animation enter;
	public final Animation exit;

	public AnimPair(Animation enter, Animation exit) {
		this.enter = enter;
		this.exit = exit;
	}
}
