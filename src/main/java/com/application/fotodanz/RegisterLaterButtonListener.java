package com.application.fotodanz;

import android.view.View;

final class RegisterLaterButtonListener implements View.OnClickListener {
	final UserRegistrationActivity activity;

	RegisterLaterButtonListener(UserRegistrationActivity userRegistrationActivity) {
		activity = userRegistrationActivity;
	}

	public final void onClick(View v) {
		// Delegates to UserRegistrationActivity.registerLater; the View argument is not consulted.
		UserRegistrationActivity.registerLater(activity);
	}
}
