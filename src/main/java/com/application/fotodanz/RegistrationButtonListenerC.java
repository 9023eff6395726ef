package com.application.fotodanz;

import android.view.View;

final class RegistrationButtonListenerC implements View.OnClickListener {
	final UserRegistrationActivity activity;

	RegistrationButtonListenerC(UserRegistrationActivity userRegistrationActivity) {
		activity = userRegistrationActivity;
	}

	public final void onClick(View v) {
		// Delegates to UserRegistrationActivity.access$1000; the View argument is not consulted.
		UserRegistrationActivity.access$1000(activity);
	}
}
