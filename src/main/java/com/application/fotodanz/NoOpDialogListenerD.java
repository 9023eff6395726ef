package com.application.fotodanz;

import android.content.DialogInterface;

final class NoOpDialogListenerD implements DialogInterface.OnClickListener {
	final RegistrationResultRunnable owner;

	NoOpDialogListenerD(RegistrationResultRunnable registrationResultRunnable) {
		owner = registrationResultRunnable;
	}

	/**
	 * Nothing happens on click beyond the dialog's standard handling of the button.
	 */
	public final void onClick(DialogInterface dialog, int which) {

	}
}
