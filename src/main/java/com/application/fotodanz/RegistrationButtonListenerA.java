package com.application.fotodanz;

import android.view.View;

final class RegistrationButtonListenerA implements View.OnClickListener {
	final UserRegistrationActivity activity;

	RegistrationButtonListenerA(UserRegistrationActivity registrationActivity) {
		activity = registrationActivity;
	}

	public final void onClick(View v) {
		// Forwards the click to UserRegistrationActivity.access$800; the clicked view is ignored.
		UserRegistrationActivity.access$800(activity);
	}
}
