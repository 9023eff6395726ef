/*
 * Starts either a filter preview or an animation build depending on activity.playing, then updates
 * the UI after its own empty background step. Because that step does no work, onPostExecute can
 * run before the launched task finishes. In preview state it unlocks input, sets the info labels
 * and may show a one-time hint. In animation state it hides the labels, enables save and cancel,
 * shows the loop toggle and loads the current file.
 */
package com.application.fotodanz;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.application.common.AppConfig;

final class PreviewLoadTask extends AsyncTask<Object, Void, Object>
{
	final PreviewActivity activity;

	PreviewLoadTask (PreviewActivity previewActivity)
	{
		super ();
		activity = previewActivity;
	}

	@Override
	protected final void onPreExecute ()
	{
		// Only launches the chosen task, on the UI thread that an AsyncTask must start on, so the
		// work itself happens in that task.
		if (activity.playing)
			new FilterPreviewTask (activity).execute (new Void[0]);
		else
			new AnimationTask (activity).execute (new Void[0]);
	}

	@Override
	protected final Object doInBackground (Object params[])
	{
		return null;
	}

	@Override
	protected final void onPostExecute (Object obj)
	{
		Bitmap bitmap = (Bitmap)obj;
		PreviewActivity.unlockInput (activity);
		// Filter indexes 5 and above enable the settings button; lower indexes leave it as it was.
		if (activity.selectedFilterIndex >= 5)
			activity.settingsButton.setEnabled (true);
		if (activity.playing)
		{
			if (bitmap != null)
				activity.animationPlayer.setBackground (bitmap);
			if (activity.selectedFilterIndex >= 5)
			{
				PreviewActivity.showInfoLabels (activity, true);
				// The hint appears only while the static sInitialized flag is unset. In this
				// branch markInitialized runs only when loopReady is set, so the hint can repeat
				// until then.
				if (!PreviewActivity.sInitialized && !activity.applying)
				{
					activity.resetWheels ();
					if (activity.loopReady)
						PreviewActivity.markInitialized ();
					Toast toast = Toast.makeText (activity.getApplicationContext (), "Click filter button again\nto generate animation!", Toast.LENGTH_LONG);
					toast.setGravity (Gravity.TOP, 0, activity.toastYOffset);
					toast.show ();
					if (activity.helpPending)
						activity.showFilterSettings ();
				}
			}
			else
			{
				PreviewActivity.showInfoLabels (activity, false);
				// For filter indexes below 5, the wheels are locked, and markInitialized runs only
				// when applying is set.
				if (!PreviewActivity.sInitialized && !activity.loopReady)
				{
					activity.lockWheels ();
					if (activity.applying)
						PreviewActivity.markInitialized ();
					Toast toast = Toast.makeText (activity.getApplicationContext (), "Click filter button again\nto generate animation!", Toast.LENGTH_LONG);
					toast.setGravity (Gravity.TOP, 0, activity.toastYOffset);
					toast.show ();
				}
			}
		}
		else
		{
			activity.hideInfoLabels ();
			activity.saveButton.setEnabled (true);
			activity.cancelButton.setEnabled (true);
			activity.loopToggleButton.setVisibility (View.VISIBLE);
			activity.animationPlayer.load (AppConfig.tempDir + activity.fileName);
		}
	}
}
