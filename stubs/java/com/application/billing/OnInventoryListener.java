// Stand-in for the inventory listener of Google's in-app billing helper (com.application.billing).
package com.application.billing;

public interface OnInventoryListener {
	void onInventoryFinished(BillingResult result, Inventory inventory);
}
