// Stand-in for the purchase listener of Google's in-app billing helper (com.application.billing).
package com.application.billing;

public interface OnPurchaseListener {
	void onPurchaseFinished(BillingResult result, Purchase purchase);
}
