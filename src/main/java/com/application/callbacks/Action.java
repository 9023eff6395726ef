/*
 * Declares one no-argument, no-result callback method named perform.
 */
package com.application.callbacks;

public interface Action {
	
	public void perform();
}
