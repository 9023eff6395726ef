/*
 * Declares a single no-argument refresh callback with no return value.
 */
package com.application.callbacks;

public interface Refresher {
	
	public void refresh();
}
