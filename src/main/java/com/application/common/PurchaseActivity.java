/*
 * Shows a list of two in-app products and a Buy button, runs the purchase through BillingHelper,
 * and reports the outcome to its caller as the activity result. onCreate builds the UI, creates
 * the helper and starts setup with setupListener; the listener objects and PurchaseHandler each
 * receive this activity. A purchase started in onClick sets the shared state field to 2 and arms a
 * two-minute timer. onRequestFinished or onActivityResult moves state to 3, and failures set it to
 * -1. onPause turns state 3 into RESULT_OK and any other state into RESULT_CANCELED, but does
 * nothing while purchasing is set.
 */
package com.application.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.application.billing.BillingHelper;
import com.application.billing.ConsumeFinishedListener;
import com.application.billing.OnInventoryListener;
import com.application.billing.OnPurchaseListener;
import com.application.billing.OnSetupFinishedListener;
import com.application.fotodanz.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PurchaseActivity extends Activity implements View.OnClickListener {

	/**
	 * Catalog of purchasable products. onCreate gives the whole array to the list adapter.
	 */
	static final ProductItem SKUS[] = { new ProductItem("fotodanz_item_01",
			"Removal of watermark", "", ""), new ProductItem(
			"fotodanz_item_02",
			"Premium filters plus Removal of watermark", "", "") };
	
	ListView skuListView;
	Button buyButton;
	BillingHelper billingHelper;
	/**
	 * Holds product IDs. saveOwnedItems casts the list to ArrayList<String>, so a non-String
	 * element fails with ClassCastException inside its loop.
	 */
	ArrayList ownedItems;

	/**
	 * True from the Buy click until resetPurchasing runs or the launch throws; onPause checks it.
	 */
	boolean purchasing = false;
	boolean alertShowing = false;
	/**
	 * Progress code: 0 at start, 2 while a purchase is pending, 3 when finished, -1 on failure.
	 * onPause reads it, and PollTask copies it into its message.
	 */
	int state = 0;
	String payload;
	/**
	 * A fresh random value is drawn on each Buy click and passed to launchPurchaseFlow.
	 */
	private int requestCode;
	private final SecureRandom random = new SecureRandom();

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private ProgressDialog progressDialog;
    /**
     * Created in onCreate on the UI thread. Calling complain before onCreate would throw
     * NullPointerException.
     */
    private Handler handler = null;
    /**
     * Holds only the most recent timeout timer, which is the one cancelTimeout stops.
     */
    private Timer timer;
    
	/**
	 * Records the state the timeout will report, then schedules one PollTask 120000 ms (two
	 * minutes) later on a new Timer thread.
	 */
	void startTimeout(int state) {
		this.state = state;
		timer = new Timer();
		timer.schedule(new PollTask(), 120000);
	}

	public final void cancelTimeout() {
		// Does nothing if no timeout was ever started; otherwise it stops a PollTask that has not
		// run yet.
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Overwrites the private file "Purchased" with each ID followed by ';', so [a, b] becomes
	 * "a;b;". Returns 0 on success and -1 if the file cannot be opened or the write fails.
	 */
	int saveOwnedItems(ArrayList ownedItems) {
		FileOutputStream activityOutput;
		int result = -1;

		try {
			activityOutput = getApplication().getBaseContext().openFileOutput(
					"Purchased", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			return result;
		}

		StringBuilder sb = new StringBuilder();
		for (String id: (ArrayList<String>) ownedItems) {
			sb.append(id);
			sb.append(";");
		}

		char[] chars = new char[sb.length()];
		sb.getChars(0, sb.length(), chars, 0);
		// The writer uses the platform default charset. flush pushes the buffered chars into the
		// file stream before that stream is closed.
		OutputStreamWriter osw = new OutputStreamWriter(activityOutput);
		try {
			osw.write(chars);
			osw.flush();
			activityOutput.close();
			result = 0;
		} catch (IOException e) {
		}

		return result;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Listeners
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	OnSetupFinishedListener setupListener = new BillingSetupListener(this);
	/**
	 * These listeners are built during field initialization, before onCreate runs, and each one
	 * holds this activity.
	 */
	OnInventoryListener queryListener = new InventoryListener(this);
	OnPurchaseListener purchaseListener = new PurchaseFinishedListener(this);
	ConsumeFinishedListener consumeListener = new PurchaseEventStub(this);

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	final Handler mainHandler = new PurchaseHandler(this);

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// UI Helpers
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Show error
	 * 
	 * @param message
	 *            to be displayed
	 */
	final void complain(String message) {
		Log.e("PurchaseActivity", "**** TrivialDrive Error: " + message);
		// Posting the message to handler means the error is handled on the UI thread, even when
		// complain is called from another thread.
		handler.post(new ErrorMessageRunnable(this, message));
	}

	/**
	 * Show or hide the progress spinner.
	 * 
	 * @param show
	 *            whether to show or hide it
	 */
	final void setProgressVisible(boolean show) {
		
		// Does nothing until onCreate has created the dialog. Style and message are set again on
		// every call, before the dialog is shown or dismissed.
		if(progressDialog != null){
			
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait");
			
			if (show) {
				
				progressDialog.show();
			}
			else{
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Show a message with an Ok button
	 */
	final void showAlert(String message) {
		// alertShowing is cleared before the dialog is built; markAlertShowing sets it back to
		// true.
		alertShowing = false;
		
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("Ok", new AlertOkListener(this));
		Log.d("PurchaseActivity", "Showing alert dialog: " + message);
		
		bld.create().show();
	}

	void refreshItemList() {
		// Re-enables the list, which onCreate disabled, and asks the adapter to redraw its rows.
		skuListView.setEnabled(true);
		((BaseAdapter) skuListView.getAdapter()).notifyDataSetChanged();
		skuListView.invalidate();
	}

	void resetPurchasing() {
		purchasing = false;
	}

	// hides the spinner; a pending purchase (state 2) counts as done
	void onRequestFinished() {
		setProgressVisible(false);
		switch (state) {
		case 2:
			state = 3;
			break;
		default:
			break;
		}
	}

	void markAlertShowing() {
		alertShowing = true;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Entry point
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.purchase);

		// Button

		buyButton = (Button) findViewById(R.id.Button_Buy);
		buyButton.setOnClickListener(this);
		// Buy starts out disabled, and nothing in onCreate enables it.
		buyButton.setEnabled(false);

		// Items layout

		ArrayList items = new ArrayList();
		for (int i = 0; i < SKUS.length; i++) {
			items.add(SKUS[i].title);
		}
		skuListView = (ListView) findViewById(R.id.sku_items);
		// Several rows can be checked at once. The list stays disabled until refreshItemList runs.
		skuListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		skuListView.setAdapter(new ItemAdapter(this, this, SKUS));
		skuListView.setEnabled(false);

		// handler and progressDialog are created only here, so complain and setProgressVisible
		// depend on onCreate having run.
		handler = new Handler();
		progressDialog = new ProgressDialog(this);
		ownedItems = new ArrayList();
		
		
		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		
		billingHelper = new BillingHelper(this, base64EncodedPublicKey);

		Log.d("PurchaseActivity", "Starting setup.");
		
		// If setup throws IllegalStateException, state becomes -1 and onPause will report
		// RESULT_CANCELED.
		try {
			billingHelper.startSetup(setupListener);
		} catch (IllegalStateException e) {
			Log.e("PurchaseActivity", e.getMessage());
			state = -1;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			Log.d("PurchaseActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
			// BillingHelper sees the result first; only results it does not claim are passed on to
			// the superclass.
			if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d("PurchaseActivity", "onActivityResult handled by IABUtil.");
			}
			// State 3 is set whether or not the helper handled the result. Any exception sets
			// state to -1 instead.
			state = 3;
		} catch (Exception e) {
			Log.e("PurchaseActivity", e.getMessage());
			state = -1;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d("PurchaseActivity", "Destroying helper.");
		// dispose is skipped when there is no helper. The field is then cleared so no later call
		// reaches a disposed helper.
		if (billingHelper != null) {
			billingHelper.dispose();
		}
		billingHelper = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// the result is left unset while a purchase is in progress

		if(!purchasing){
			// Maps state 3 to RESULT_OK (-1) and every other state, including -1, to
			// RESULT_CANCELED (0). For example, state 2 with no answer yet gives 0.
			setResult(state == -1 || state != 3 ? 0 : -1, getIntent());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	
	@Override
	public void onClick(View view) {
		
		switch (view.getId())
		{
		case R.id.Button_Buy:
			requestCode = random.nextInt();
			// The timeout is armed before the launch, so a flow that never answers still triggers
			// PollTask after two minutes.
			startTimeout(2);
			try {
				// purchasing is set before the launch, so an onPause while the purchase screen is
				// open leaves the result alone. If the launch throws, state becomes -1 and
				// purchasing is cleared again.
				purchasing = true;
				billingHelper.launchPurchaseFlow(this, payload, requestCode, purchaseListener);
			} catch (Exception e) {

				Log.e("PurchaseActivity", e.getMessage());
				state = -1;

				purchasing = false;
			}
			break;
		}
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	class PollTask extends TimerTask {

		/**
		 * Runs on the Timer thread. It sends the current state to mainHandler, whose own thread
		 * handles the message, and then sets state to -1 so that onPause reports RESULT_CANCELED
		 * unless a later step sets state again.
		 */
		public void run() {

			Message msg = mainHandler.obtainMessage();

			msg.what = state;
			mainHandler.sendMessage(msg);

			state = -1;
		}
	}
}
