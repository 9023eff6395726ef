/*
 * Waits in the background until any running filter preview finishes, then resets the wheels and
 * reloads the current animation file on the UI thread. If a preview is running when the task is
 * built, it sets settingsDirty so that preview's frame is not shown, and it displays a spinner.
 * settingsDirty is cleared after the reload.
 */
package com.application.fotodanz;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.application.common.AppConfig;

final class CancelTask extends AsyncTask<Object, Void, Object>
{
	final PreviewActivity activity;
	private ProgressDialog progressDialog;

	public CancelTask(PreviewActivity activity)
	{
		super();
		progressDialog = null;
		this.activity = activity;
		// A dialog is created only while a preview runs; otherwise progressDialog stays null and
		// both callbacks skip it.
		if(activity.applyRunning.get())
		{
			activity.settingsDirty.set(true);
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Canceling...");
		}
	}

	@Override
	protected final Object doInBackground(Object params[])
	{
		// Wait until a running filter preview has finished
		if(activity.applyRunning.get())
		{
			while(activity.applyRunning.get())
				;
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		activity.resetWheels();
		activity.animationPlayer.load(AppConfig.tempDir + activity.fileName);
		if(progressDialog != null)
		{
			progressDialog.dismiss();
		}
		activity.settingsDirty.set(false);
	}

	@Override
	protected final void onPreExecute()
	{
		if(progressDialog != null)
			progressDialog.show();
	}
}
