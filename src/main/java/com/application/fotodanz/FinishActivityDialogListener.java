/*
 * Dialog click handler that finishes the registration activity reached through its
 * RegistrationResultRunnable owner, whichever button was pressed.
 */
package com.application.fotodanz;

import android.content.DialogInterface;

final class FinishActivityDialogListener implements DialogInterface.OnClickListener {
	final RegistrationResultRunnable owner;

	FinishActivityDialogListener(RegistrationResultRunnable registrationResultRunnable) {
		owner = registrationResultRunnable;
	}

	public final void onClick(DialogInterface dialog, int which) {
		owner.activity.finish();
	}
}
