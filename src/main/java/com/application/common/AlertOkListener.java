/*
 * Dialog button handler that forwards every click to the markAlertShowing method of the
 * PurchaseActivity it was built with.
 */
package com.application.common;

import android.content.DialogInterface;

final class AlertOkListener implements DialogInterface.OnClickListener
{
	private final PurchaseActivity owner;
	
	AlertOkListener(PurchaseActivity activity)
	{
		owner = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Which button was pressed is not checked.
		owner.markAlertShowing();
	}
}
