/*
 * Receives the answer to the inventory query for a purchase activity. On failure it stops
 * progress, reports, sets a cancelled result and finishes the activity through a posted runnable.
 * On success it enables buying and copies ownership and store details into the shared SKU table.
 * Whenever anything is owned, it also grants the item with the literal sku below. It then saves
 * the owned list and redraws the item list.
 */
package com.application.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.application.billing.BillingResult;
import com.application.billing.Inventory;
import com.application.billing.OnInventoryListener;
import com.application.billing.SkuDetails;

final class InventoryListener implements OnInventoryListener
{
	final PurchaseActivity owner;
	
	InventoryListener(PurchaseActivity act)
	{
		owner = act;
	}
	
	@Override
	public void onInventoryFinished(BillingResult result, Inventory inventory)
	{
		
		owner.cancelTimeout();
        Log.d("PurchaseActivity",  "Query inventory finished.");

        // Is it a failure?
        if (result.isFailure()) {
            owner.setProgressVisible(false);
            owner.complain("Failed to query inventory: " + result);
			owner.state = -1;
			Intent intent = owner.getIntent();
			owner.setResult(Activity.RESULT_CANCELED, intent);
			// A new Handler binds to the calling thread's Looper, so this callback must arrive on
			// a thread that has one.
			Handler h = new Handler();
			h.post(new InventoryFinishRunnable(this));
            return;
        }

        Log.d("PurchaseActivity",  "Query inventory was successful.");

		owner.buyButton.setEnabled(true);
		
		for (int i = 0; i < PurchaseActivity.SKUS.length; i++) {
			String item = PurchaseActivity.SKUS[i].sku;
			PurchaseActivity.SKUS[i].owned = inventory.hasPurchase(item);
			if (PurchaseActivity.SKUS[i].owned) {
				owner.ownedItems.add(item);
			}
			SkuDetails details = inventory.getSkuDetails(item);
			// Without details, an entry keeps its previous title, description and price.
			if (details != null) {
				PurchaseActivity.SKUS[i].title = details.getTitle();
				PurchaseActivity.SKUS[i].description = details.getDescription();
				PurchaseActivity.SKUS[i].price = details.getPrice();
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
		owner.refreshItemList();
        owner.setProgressVisible(false);
		Log.d("PurchaseActivity",  "Initial inventory query finished; enabling main UI.");
	}
}
