/*
 * Runs the help popup's callback; it is only posted when both the callback and its handler are
 * set.
 */
package com.application.common;

final class HelpDismissRunnable implements Runnable
{
	private final HelpDismissListener owner;
	
	HelpDismissRunnable(HelpDismissListener listener)
	{
		owner = listener;
	}
	
	@Override
	public void run()
	{
		owner.owner.listener.perform();
	}
}
