/*
 * Declares paired callbacks for toggling on or off, passing the View.
 */
package com.application.callbacks;

import android.view.View;

public interface ToggleListener {
	
	public void onToggleOn(View view);
	public void onToggleOff(View view);
}
