package com.application.common;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener
{
	private final PurchaseActivity owner;
	
	RetryClickListener(PurchaseActivity dlg)
	{
		owner = dlg;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		owner.markAlertShowing();
	}
}
