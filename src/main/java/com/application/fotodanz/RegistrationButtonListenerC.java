package com.application.fotodanz;

import android.view.View;

final class RegistrationButtonListenerC implements View.OnClickListener {
	final UserRegistrationActivity activity;

	RegistrationButtonListenerC(UserRegistrationActivity userRegistrationActivity) {
		activity = userRegistrationActivity;
	}

	public final void onClick(View v) {
		// Delegates to UserRegistrationActivity.registerLater; the View argument is not consulted.
		UserRegistrationActivity.registerLater(activity);
	}
}
