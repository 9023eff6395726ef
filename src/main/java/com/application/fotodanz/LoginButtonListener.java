package com.application.fotodanz;

import android.view.View;

final class LoginButtonListener implements View.OnClickListener {
	final UserRegistrationActivity activity;

	LoginButtonListener(UserRegistrationActivity userRegistrationActivity) {
		activity = userRegistrationActivity;
	}

	public final void onClick(View v) {
		// Click forwards to UserRegistrationActivity.loginAccount regardless of which view fired it.
		UserRegistrationActivity.loginAccount(activity);
	}
}
