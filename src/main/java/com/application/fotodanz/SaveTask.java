/*
 * Moves the generated animation into the gallery on a background thread after showing a saving
 * toast. On the UI thread it then opens the album screen with clear-top and no transition
 * animation, sends a local FinishEditActivity broadcast and finishes this activity.
 */
package com.application.fotodanz;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

final class SaveTask extends AsyncTask<Object, Void, Object>
{
	final PreviewActivity activity;

	SaveTask (PreviewActivity previewActivity)
	{
		super ();
		activity = previewActivity;
	}

	@Override
	protected final Object doInBackground (Object params[])
	{
		PreviewActivity.moveToGallery (activity);
		return null;
	}

	@Override
	protected final void onPostExecute (Object obj)
	{
		Intent intent = new Intent ();
		intent.setClass (activity.context, AlbumActivity.class);
		intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity (intent);
		Intent finishIntent = new Intent ("FinishEditActivity");
		LocalBroadcastManager.getInstance (activity.context).sendBroadcast (finishIntent);
		activity.finish ();
	}

	@Override
	protected final void onPreExecute ()
	{
		Toast toast = Toast.makeText (activity.getApplicationContext (), "Saving fotodanz...", Toast.LENGTH_LONG);
		toast.setGravity (Gravity.CENTER, 0, 0);
		toast.show ();
	}
}
