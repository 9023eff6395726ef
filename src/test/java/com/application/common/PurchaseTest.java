/*
 * Opens PurchaseActivity under Robolectric, with BillingHelper's test hooks deciding what the
 * store reports as owned. It checks the item list, the selection, the buy flow and the "Purchased"
 * file. open idles the main looper after setup, so the billing answers have reached the screen
 * before any assertion.
 */
package com.application.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.application.billing.BillingHelper;
import com.application.fotodanz.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * Ownership marked in one test would otherwise carry into the next.
	 */
	@After
	public void clearOwned() {
		BillingHelper.clearOwnedForTest();
	}

	static ActivityController<PurchaseActivity> open() {
		ActivityController<PurchaseActivity> c = Robolectric.buildActivity(PurchaseActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	static View row(PurchaseActivity a, int i) {
		// Builds a fresh row view from the adapter on each call; clicking it selects that row's
		// item.
		return a.skuListView.getAdapter().getView(i, null, a.skuListView);
	}

	// Job 6: both items listed, the first unowned one selected; Buy answers unpaid, which ends in the
	// error alert, records nothing and returns "cancelled" to the preview.
	@Test
	public void buyingAnswersUnpaid() {
		ActivityController<PurchaseActivity> c = open();
		PurchaseActivity a = c.get();
		ListAdapter items = a.skuListView.getAdapter();
		assertEquals(2, items.getCount());
		assertTrue(((TextView) row(a, 0).findViewById(R.id.item_name)).getText().toString().startsWith("Removal of watermark"));
		assertTrue(((TextView) row(a, 1).findViewById(R.id.item_name)).getText().toString().startsWith("Premium filters"));
		assertTrue(items.isEnabled(0) && items.isEnabled(1));
		assertEquals("fotodanz_item_01", a.payload);
		row(a, 1).performClick();
		assertEquals("fotodanz_item_02", a.payload);
		assertTrue(a.buyButton.isEnabled());

		a.buyButton.performClick();
		// The click sets purchasing at once, and it clears only after the looper runs the store's
		// answer.
		assertTrue(a.purchasing);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.purchasing);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error: Error purchasing"));
		// After pause the result is cancelled and no "Purchased" file exists.
		c.pause();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertFalse(a.getFileStreamPath("Purchased").exists());
	}

	// An item the store says is owned shows owned and is recorded in "Purchased"; owning the premium
	// filters (item 02) also counts as owning the watermark removal (item 01).
	@Test
	public void ownedItemIsSeenOwned() throws Exception {
		BillingHelper.markOwnedForTest("fotodanz_item_02");
		ActivityController<PurchaseActivity> c = open();
		PurchaseActivity a = c.get();
		// Owned rows are disabled, so with both owned the buy button stays off; the file lists
		// item 02 before item 01, each followed by a semicolon.
		assertFalse(a.skuListView.getAdapter().isEnabled(0));
		assertFalse(a.skuListView.getAdapter().isEnabled(1));
		row(a, 0);
		assertFalse(a.buyButton.isEnabled());
		String saved = new String(Files.readAllBytes(a.getFileStreamPath("Purchased").toPath()));
		assertEquals("fotodanz_item_02;fotodanz_item_01;", saved);
	}
}
