package com.application.fotodanz;

import android.content.DialogInterface;

final class AlbumIdleDialogListener implements DialogInterface.OnClickListener {
	final AlbumActivity activity;

	AlbumIdleDialogListener(AlbumActivity albumActivity) {
		activity = albumActivity;
	}

	/**
	 * Empty handler: pressing the button triggers nothing in AlbumActivity.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
