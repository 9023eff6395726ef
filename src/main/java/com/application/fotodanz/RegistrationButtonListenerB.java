package com.application.fotodanz;

import android.view.View;

final class RegistrationButtonListenerB implements View.OnClickListener {
	final UserRegistrationActivity activity;

	RegistrationButtonListenerB(UserRegistrationActivity userRegistrationActivity) {
		activity = userRegistrationActivity;
	}

	public final void onClick(View v) {
		// Click forwards to UserRegistrationActivity.loginAccount regardless of which view fired it.
		UserRegistrationActivity.loginAccount(activity);
	}
}
