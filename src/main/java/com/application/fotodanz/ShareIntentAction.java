/*
 * Shares the scaled GIF by attaching its file URI as EXTRA_STREAM to the activity's prepared share
 * intent and starting it. scaledGifPath must be non-null here.
 */
package com.application.fotodanz;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

final class ShareIntentAction implements ShareAction {
	final AlbumActivity activity;

	ShareIntentAction(AlbumActivity albumActivity) {
		activity = albumActivity;
	}

	public final void perform() {
		Uri uri = Uri.fromFile(new File(activity.scaledGifPath));
		activity.shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		activity.startActivity(activity.shareIntent);
	}
}
