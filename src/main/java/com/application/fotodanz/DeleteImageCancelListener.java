/*
 * Dialog click handler whose onClick does nothing.
 */
package com.application.fotodanz;

import android.content.DialogInterface;

final class DeleteImageCancelListener implements DialogInterface.OnClickListener {
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
