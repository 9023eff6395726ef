/*
 * Timer task that sends an empty message 0 from the timer's thread to the activity's main handler.
 */
package com.application.common;

import java.util.TimerTask;

final class PollTask extends TimerTask
{
	private final PurchaseActivity owner;
	
	PollTask(PurchaseActivity dlg)
	{
		owner = dlg;
	}
	
	@Override
	public void run()
	{
		owner.mainHandler.sendEmptyMessage(0);
	}
}
