package com.application.fotodanz;

import android.view.View;
import android.widget.AdapterView;

final class RegistrationSpinnerListener implements AdapterView.OnItemSelectedListener {
	final UserRegistrationActivity activity;

	RegistrationSpinnerListener(UserRegistrationActivity userRegistrationActivity) {
		activity = userRegistrationActivity;
	}

	public final void onItemSelected(AdapterView adapterView, View view,
			int position, long id) {
		// Every selection change calls accountSelected, including the one a spinner reports on its
		// first layout; clearing the selection does nothing.
		UserRegistrationActivity.accountSelected(activity);
	}

	public final void onNothingSelected(AdapterView adapterView) {
	}
}
