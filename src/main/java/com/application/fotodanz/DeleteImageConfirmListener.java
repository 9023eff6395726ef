package com.application.fotodanz;

import android.content.DialogInterface;

final class DeleteImageConfirmListener implements DialogInterface.OnClickListener {
	final AlbumActivity activity;

	DeleteImageConfirmListener(AlbumActivity albumActivity) {
		activity = albumActivity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// The button forwards to AlbumActivity.deleteCurrentImage; which button was pressed is not
		// checked.
		AlbumActivity.deleteCurrentImage(activity);
	}
}
