/*
 * Handles the end of a purchase flow by first clearing the activity's purchasing state and
 * timeout. On success it adds the purchased sku to the owned list, grants the item with the
 * literal sku below once anything is owned, saves, sets state 3 and redraws the list. On failure
 * it reports the result and sets state -1.
 */
package com.application.common;

import android.util.Log;

import com.application.billing.BillingResult;
import com.application.billing.OnPurchaseListener;
import com.application.billing.Purchase;

final class PurchaseFinishedListener implements OnPurchaseListener
{
	private final PurchaseActivity owner;
	
	PurchaseFinishedListener(PurchaseActivity dlg)
	{
		owner = dlg;
	}
	
	@Override
	public void onPurchaseFinished(BillingResult result, Purchase purchase)
	{
		owner.resetPurchasing();
	    owner.cancelTimeout();

	    Log.d("PurchaseActivity",  "Purchase finished: " + result + ", purchase: " + purchase);

	    if (!result.isFailure()) {
	        Log.d("PurchaseActivity",  "Purchase successful.");

			for (ProductItem item : PurchaseActivity.SKUS) {
				if (purchase.getSku().equals(item.sku)) {
					owner.ownedItems.add(item.sku);
				}
			}
			if (owner.ownedItems.size() > 0) {
				for (ProductItem item : PurchaseActivity.SKUS) {
					if (item.sku == "fotodanz_item_01" && !item.owned) {
						item.owned = true;
						owner.ownedItems.add(item.sku);
						break;
					}
				}
				owner.saveOwnedItems(owner.ownedItems);
			}
			owner.state = 3;
			owner.refreshItemList();
	        owner.setProgressVisible(false);
	        return;
	    }

	    owner.complain("Error purchasing: " + result);
	    owner.setProgressVisible(false);
		owner.state = -1;
	}
}
