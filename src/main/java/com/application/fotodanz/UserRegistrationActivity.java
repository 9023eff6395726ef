/*
 * A registration screen whose onCreate creates a PhotoShareClient session, a Handler, a
 * non-cancellable progress dialog and a spinner of the device's accounts, then gives each button a
 * listener object built with this activity. Registering and logging in both pass the form's raw
 * text to the session and then call waitForResult, which records startTime, shows the dialog and
 * schedules delayedTask on the handler. The static helpers reach the form through the given
 * activity's private fields. Choosing register-later marks that choice on PhotoShareClient itself
 * and closes the screen.
 */
package com.application.fotodanz;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.application.common.PhotoShareClient;

import java.util.ArrayList;

/**
 * Registers a new photo-share account or logs in with an existing one. The e-mail can be picked
 * from the device's accounts. RegistrationResultRunnable polls the request and reports its result.
 */
public class UserRegistrationActivity extends Activity
{
	/**
	 * Milliseconds since the epoch, set by waitForResult just before the dialog is shown and the
	 * first poll is scheduled.
	 */
	long startTime;
	PhotoShareClient session;
	Handler handler;
	RegistrationResultRunnable delayedTask;
	ProgressDialog progressDialog;

	private Spinner accountSpinner;
	private EditText emailEdit;
	private EditText passwordEdit;
	private EditText screenNameEdit;
	private EditText firstNameEdit;
	private EditText surNameEdit;
	private EditText sexEdit;
	private EditText yearEdit;
	private EditText countryEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_registration);

		session = new PhotoShareClient();
		handler = new Handler();
		// Built once here and rescheduled by waitForResult for each request.
		delayedTask = new RegistrationResultRunnable(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait...");
		// Not cancellable, so the back key cannot dismiss the dialog while a request is pending.
		progressDialog.setCancelable(false);

		emailEdit = (EditText) findViewById(R.id.Registration_Edt_Email);
		passwordEdit = (EditText) findViewById(R.id.Registration_Edt_Password);
		screenNameEdit = (EditText) findViewById(R.id.Registration_Edt_ScreenName);
		firstNameEdit = (EditText) findViewById(R.id.Registration_Edt_FirstName);
		surNameEdit = (EditText) findViewById(R.id.Registration_Edt_SurName);
		sexEdit = (EditText) findViewById(R.id.Registration_Edt_Sex);
		yearEdit = (EditText) findViewById(R.id.Registration_Edt_Year);
		countryEdit = (EditText) findViewById(R.id.Registration_Edt_Country);

		// The device's accounts, each with its authenticator's label and icon when there is one
		AccountManager accountManager = AccountManager.get(this);
		AuthenticatorDescription[] descriptions = accountManager.getAuthenticatorTypes();
		ArrayList accountEntries = new ArrayList();
		for (Account account : accountManager.getAccounts())
		{
			AuthenticatorDescription accountDescription = null;
			// An account type with no matching authenticator leaves accountDescription null, and
			// the entry is built with null. If several match, the last one wins.
			for (AuthenticatorDescription description : descriptions)
			{
				if (description.type.equals(account.type))
					accountDescription = description;
			}
			accountEntries.add(new AccountEntry(this, account.name, accountDescription));
		}

		accountSpinner = (Spinner) findViewById(R.id.Registration_Spn_Accounts);
		accountSpinner.setAdapter(new AccountSpinnerAdapter(this, this, accountEntries));
		accountSpinner.setOnItemSelectedListener(new RegistrationSpinnerListener(this));

		((Button) findViewById(R.id.Registration_Btn_Register)).setOnClickListener(new RegisterButtonListener(this));
		((Button) findViewById(R.id.Registration_Btn_Login)).setOnClickListener(new LoginButtonListener(this));

		Button registerLaterButton = (Button) findViewById(R.id.Registration_Btn_RegisterLater);
		registerLaterButton.setOnClickListener(new RegisterLaterButtonListener(this));
		// A missing extra counts as false, so the button stays hidden unless the launching intent
		// sets ShowRegisterLater to true.
		if (!getIntent().getBooleanExtra("ShowRegisterLater", false))
			registerLaterButton.setVisibility(View.GONE);
	}

	// Show the progress dialog and poll the session until the request ends
	private void waitForResult()
	{
		startTime = System.currentTimeMillis();
		progressDialog.show();
		// The Handler was created on the thread that ran onCreate, so the first poll runs there
		// 100 ms later.
		handler.postDelayed(delayedTask, 100);
	}

	static void registerAccount(UserRegistrationActivity activity)
	{
		String firstName = activity.firstNameEdit.getText().toString();
		String surName = activity.surNameEdit.getText().toString();

		// The full name is the first name, a space and the surname. For example, Ann and Lee give
		// "Ann Lee", and two empty fields give a single space. No field is trimmed.
		activity.session.register(activity.emailEdit.getText().toString(),
				activity.passwordEdit.getText().toString(),
				firstName + " " + surName,
				activity.screenNameEdit.getText().toString(),
				firstName,
				surName,
				activity.sexEdit.getText().toString(),
				activity.yearEdit.getText().toString(),
				activity.countryEdit.getText().toString());
		activity.waitForResult();
	}

	static void loginAccount(UserRegistrationActivity activity)
	{
		activity.session.login(activity.emailEdit.getText().toString(),
				activity.passwordEdit.getText().toString());
		activity.waitForResult();
	}

	static void registerLater(UserRegistrationActivity activity)
	{
		// Recorded statically on PhotoShareClient, not on this activity's session.
		PhotoShareClient.setRegisterLater();
		activity.finish();
	}

	// The picked account's name fills the e-mail field
	static void accountSelected(UserRegistrationActivity activity)
	{
		// The spinner's items are the AccountEntry objects built in onCreate, so the cast holds.
		AccountEntry accountEntry = (AccountEntry) activity.accountSpinner.getSelectedItem();
		activity.emailEdit.setText(accountEntry.getAccountName());
	}
}
