/*
 * Polls the registration session's result code on the activity's handler and acts once the result
 * is no longer pending. Code 2 re-posts the activity's delayed task after 100 milliseconds; any
 * other code hides the progress dialog. Code 1 returns RESULT_OK and finishes the activity. Codes
 * 3 to 6 each show an information dialog for a taken e-mail, a wrong e-mail, a wrong password or
 * an invalid password. Any other code shows a connectivity alert whose button listener receives
 * this runnable.
 */
package com.application.fotodanz;

import android.app.Activity;
import android.app.AlertDialog;

final class RegistrationResultRunnable implements Runnable
{
	final UserRegistrationActivity activity;

	RegistrationResultRunnable (UserRegistrationActivity userRegistrationActivity)
	{
		activity = userRegistrationActivity;
	}

	@Override
	public final void run ()
	{
		// Still pending: check again shortly
		if (activity.session.getResultCode () == 2)
		{
			// Re-posts activity.delayedTask, not this object, so polling continues only while that
			// field refers to a runnable that leads back here.
			activity.handler.postDelayed (activity.delayedTask, 100);
		}
		else
		{
			activity.progressDialog.hide ();
			
			// Success
			if (activity.session.getResultCode () == 1)
			{
				activity.setResult (Activity.RESULT_OK);
				activity.finish ();
			}
			// E-mail already taken
			else if (activity.session.getResultCode () == 3)
			{
				(new AlertDialog.Builder (activity)).setIcon (android.R.drawable.ic_dialog_info).setTitle ("This e-mail address is already taken").setPositiveButton (R.string.alert_dialog_ok, new EmailTakenDialogListener ()).create ().show ();
			}
			// Wrong e-mail address
			else if (activity.session.getResultCode () == 4)
			{
				(new AlertDialog.Builder (activity)).setIcon (android.R.drawable.ic_dialog_info).setTitle ("Wrong e-mail address").setPositiveButton (R.string.alert_dialog_ok, new WrongEmailDialogListener ()).create ().show ();
			}
			// Wrong password
			else if (activity.session.getResultCode () == 5)
			{
				(new AlertDialog.Builder (activity)).setIcon (android.R.drawable.ic_dialog_info).setTitle ("Wrong password").setPositiveButton (R.string.alert_dialog_ok, new WrongPasswordDialogListener ()).create ().show ();
			}
			// Password Validation
			else if (activity.session.getResultCode () == 6)
			{
				(new AlertDialog.Builder (activity)).setIcon (android.R.drawable.ic_dialog_info).setTitle ("Invalid password").setMessage ("Passwords must conform to the password strength requirements configured for the default provider").setPositiveButton (R.string.alert_dialog_ok, new InvalidPasswordDialogListener ()).create ().show ();
			}
			// Generic Error
			else
			{
				(new AlertDialog.Builder (activity)).setIcon (android.R.drawable.ic_dialog_alert).setTitle ("Connectivity").setMessage ("Connection error or no connectivity!").setPositiveButton (R.string.alert_dialog_ok, new FinishActivityDialogListener (this)).create ().show ();
			}
		}
	}
}
