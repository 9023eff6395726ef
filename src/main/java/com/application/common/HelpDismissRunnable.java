package com.application.common;

final class HelpDismissRunnable implements Runnable
{
	private final HelpDismissListener owner;
	
	HelpDismissRunnable(HelpDismissListener dlg)
	{
		owner = dlg;
	}
	
	@Override
	public void run()
	{
		owner.owner.listener.perform();
	}
}
