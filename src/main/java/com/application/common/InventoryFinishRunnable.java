package com.application.common;

final class InventoryFinishRunnable implements Runnable
{
	private final InventoryListener owner;
	
	InventoryFinishRunnable(InventoryListener dlg)
	{
		owner = dlg;
	}
	
	@Override
	public void run()
	{
		owner.owner.finish();
	}
}
