package com.application.fotodanz;

import android.view.View;

final class RegisterButtonListener implements View.OnClickListener {
	final UserRegistrationActivity activity;

	RegisterButtonListener(UserRegistrationActivity registrationActivity) {
		activity = registrationActivity;
	}

	public final void onClick(View v) {
		// Forwards the click to UserRegistrationActivity.registerAccount; the clicked view is ignored.
		UserRegistrationActivity.registerAccount(activity);
	}
}
