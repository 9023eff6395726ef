package com.application.fotodanz;

import android.content.DialogInterface;

/**
 * Dialog click handler that resumes AlbumActivity.currentPlayer, if one is set, whichever button
 * was pressed.
 */
final class ErrorDialogResumeListener implements DialogInterface.OnClickListener {
	public final void onClick(DialogInterface dialog, int which) {
		if (AlbumActivity.currentPlayer != null) {
			AlbumActivity.currentPlayer.unpause();
		}
	}
}
