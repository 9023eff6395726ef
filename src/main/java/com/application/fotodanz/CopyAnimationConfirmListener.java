/*
 * Dialog click handler that starts a CopyToGalleryTask for the activity, whichever button was
 * pressed.
 */
package com.application.fotodanz;

import android.content.DialogInterface;

final class CopyAnimationConfirmListener implements DialogInterface.OnClickListener {
	final AlbumActivity activity;

	CopyAnimationConfirmListener(AlbumActivity albumActivity) {
		activity = albumActivity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// The copy runs off the UI thread.
		CopyToGalleryTask copyToGalleryTask = new CopyToGalleryTask(activity);
		// An AsyncTask runs only once per instance, hence a new task on each click.
		copyToGalleryTask.execute(new Void[0]);
	}
}
