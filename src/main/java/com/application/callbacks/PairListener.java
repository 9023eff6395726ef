/*
 * Declares a two-method callback for primary and secondary choices.
 */
package com.application.callbacks;

public interface PairListener {
	
	public void onPrimary();
	public void onSecondary();
}
