/*
 * Callbacks for a request starting, then its result code and text.
 */
package com.application.callbacks;

public interface ResultListener {
	
	public void onRequestStarted(int requestType);
	public void onResult(int code, String result);
}
