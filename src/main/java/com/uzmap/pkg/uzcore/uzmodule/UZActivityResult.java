/*
 * Takes the same arguments as Activity.onActivityResult, for code that wants activity results
 * passed to it.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Intent;

public interface UZActivityResult {
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
