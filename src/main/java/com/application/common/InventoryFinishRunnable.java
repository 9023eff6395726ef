/*
 * Finishes the purchase activity; it is posted so that finishing waits until the inventory
 * callback has returned.
 */
package com.application.common;

final class InventoryFinishRunnable implements Runnable
{
	private final InventoryListener owner;
	
	InventoryFinishRunnable(InventoryListener listener)
	{
		owner = listener;
	}
	
	@Override
	public void run()
	{
		owner.owner.finish();
	}
}
