package com.application.fotodanz;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

final class SaveTask extends AsyncTask<Object, Void, Object>
{
	final PreviewActivity activity;

	SaveTask (PreviewActivity activity1)
	{
		super ();
		activity = activity1;
	}

	@Override
	protected final Object doInBackground (Object as[])
	{
		// Saving runs on the worker thread, and navigation happens only after it returns.
		PreviewActivity.moveToGallery (activity);
		return null;
	}

	@Override
	protected final void onPostExecute (Object obj)
	{
		Intent intent = new Intent ();
		intent.setClass (activity.context, AlbumActivity.class);
		intent.setFlags (0x4010000);
		activity.startActivity (intent);
		// A local broadcast, so it reaches only receivers inside this process.
		Intent intent1 = new Intent ("FinishEditActivity");
		LocalBroadcastManager.getInstance (activity.context).sendBroadcast (intent1);
		activity.finish ();
	}

	@Override
	protected final void onPreExecute ()
	{
		Toast toast = Toast.makeText (activity.getApplicationContext (), "Saving fotodanz...", 1);
		toast.setGravity (17, 0, 0);
		toast.show ();
	}
}
