/*
 * Consume-finished listener that holds its purchase activity; it declares no methods of its own.
 */
package com.application.common;

import com.application.billing.ConsumeFinishedListener;

final class PurchaseEventStub implements ConsumeFinishedListener
{
	private final PurchaseActivity owner;
	
	PurchaseEventStub(PurchaseActivity act)
	{
		owner = act;
	}
}
