/*
 * Runnable that shows the stored message in the activity's alert with an "Error: " prefix, so the
 * alert can be posted to a handler's queue.
 */
package com.application.common;

final class ErrorMessageRunnable implements Runnable
{
	private final PurchaseActivity owner;
	private final String message;
	
	ErrorMessageRunnable(PurchaseActivity act, String msg)
	{
		owner = act;
		message = msg;
	}
	
	@Override
	public void run() {
		owner.showAlert("Error: " + message);
	}
}
