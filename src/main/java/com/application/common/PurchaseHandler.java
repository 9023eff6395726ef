/*
 * Handler that calls the activity's onRequestFinished for every message, whatever the message
 * contains.
 */
package com.application.common;

import android.os.Handler;
import android.os.Message;

final class PurchaseHandler extends Handler
{
	private final PurchaseActivity owner;
	
	PurchaseHandler(PurchaseActivity activity)
	{
		owner = activity;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		owner.onRequestFinished();
	}
}
