// Stand-in for the setup listener of Google's in-app billing helper (com.application.billing).
package com.application.billing;

public interface OnSetupFinishedListener {
	void onSetupFinished(BillingResult result);
}
