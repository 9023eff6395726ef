// Stand-in for Google's in-app billing helper (com.application.billing), with only the members
// PurchaseActivity and its listeners call. No store is reached: setup succeeds, the inventory owns
// nothing (unless a test marked a SKU owned) and every purchase answers unpaid. Each answer reaches
// its listener later on the main looper, as the real helper's answers come after the call returns.
package com.application.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingHelper {

	private static final Set<String> ownedForTest = new HashSet<String>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	public BillingHelper(Context context, String base64PublicKey) {
	}

	/** For tests only (nothing in the app calls it): inventories from now on own the SKU. */
	public static void markOwnedForTest(String sku) {
		ownedForTest.add(sku);
	}

	/** For tests only (nothing in the app calls it): no SKU is owned any more. */
	public static void clearOwnedForTest() {
		ownedForTest.clear();
	}

	public void startSetup(final OnSetupFinishedListener listener) {
		deliver(new Runnable() {
			public void run() {
				listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
			}
		});
	}

	public void requestInventory(List<String> skus, final OnInventoryListener listener) {
		final Set<String> owned = new HashSet<String>();
		for (String sku : skus) {
			if (ownedForTest.contains(sku)) {
				owned.add(sku);
			}
		}
		deliver(new Runnable() {
			public void run() {
				listener.onInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."),
						new Inventory(owned));
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnPurchaseListener listener) {
		deliver(new Runnable() {
			public void run() {
				listener.onPurchaseFinished(new BillingResult(BillingResult.NOT_PAID, "Purchase of " + sku + " was not paid."), null);
			}
		});
	}

	/** No purchase screen is ever started, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** After dispose no listener is called any more. */
	public void dispose() {
		disposed = true;
	}

	private void deliver(final Runnable answer) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (!disposed) {
					answer.run();
				}
			}
		});
	}
}
