/*
 * Handles the end of billing setup for a purchase activity. On failure it reports the result,
 * hides progress and marks the activity failed. On success it moves straight on to an inventory
 * query for every entry in the activity's SKU table, and the answer goes to the activity's query
 * listener.
 */
package com.application.common;

import android.util.Log;

import com.application.billing.BillingResult;
import com.application.billing.OnSetupFinishedListener;

import java.util.ArrayList;
import java.util.List;

final class BillingSetupListener implements OnSetupFinishedListener
{
	private final PurchaseActivity owner;
	
	BillingSetupListener(PurchaseActivity dlg)
	{
		owner = dlg;
	}
	
	@Override
	public void onSetupFinished(BillingResult result)
	{
		Log.d("PurchaseActivity",  "Setup finished.");
		// The setup timeout is cancelled first, so it cannot fire while either branch below runs.
		owner.cancelTimeout();

        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            owner.complain("Problem setting up in-app billing: " + result);
            owner.setProgressVisible(false);
			owner.state = -1;
            return;
        }

        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        Log.d("PurchaseActivity",  "Setup successful. Querying inventory.");
        List<String> sku_list = new ArrayList<String>();
		for (int i = 0; i < PurchaseActivity.SKUS.length; i++) {
			sku_list.add(PurchaseActivity.SKUS[i].sku);
		}
        owner.setProgressVisible(true);
		owner.startTimeout(1);
		try {
			owner.billingHelper.requestInventory(sku_list, owner.queryListener);
		} catch (IllegalStateException e) {
			Log.e("PurchaseActivity",  e.getMessage());
			owner.state = -1;
		}
	}
}
