/*
 * Dialog click handler whose onClick does nothing, whichever button is pressed.
 */
package com.application.fotodanz;

import android.content.DialogInterface;

final class InvalidPasswordDialogListener implements DialogInterface.OnClickListener {
	public final void onClick(DialogInterface dialog, int which) {

	}
}
