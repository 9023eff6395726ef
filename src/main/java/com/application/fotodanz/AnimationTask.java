/*
 * Builds the animation file on a background thread from the activity's committed filter and mode
 * values, its motion regions and its playback settings, while a spinner dialog that cannot be
 * dismissed is shown. The constructor runs on the creating thread and copies the atomic committed
 * values into the activity's plain fields. The background step waits until any running filter
 * preview has cleared applyRunning. Then, holding the activity lock, it replaces the previous
 * temporary file and calls the image manager. Back on the UI thread it either loads the new file
 * into the player or starts a save task, then re-enables the save and cancel buttons.
 */
package com.application.fotodanz;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.application.common.AppConfig;
import com.application.common.ImageManager;
import com.application.common.MotionRegion;
import com.application.common.PlaybackMode;

import java.io.File;
import java.util.UUID;

final class AnimationTask extends AsyncTask<Object, Void, Object>
{
	final PreviewActivity activity;
	private ProgressDialog progressDialog;

	public AnimationTask(PreviewActivity activity)
	{
		super();
		this.activity = activity;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// Forward mode gets its own message; yoyo and backward modes both show the resequencing
		// text.
		if(activity.playbackMode == PlaybackMode.MODE_FORWARD)
			progressDialog.setMessage("Animating... Almost there...");
		else
			progressDialog.setMessage("Resequencing...");
		// These copies are taken when the task is created. The background step reads the atomics
		// again, so a change made after construction still reaches the generator.
		activity.committedRegularFilter = activity.committedRegularFilterAtomic.get();
		activity.committedPremiumFilter = activity.committedPremiumFilterAtomic.get();
		activity.committedModeValue = activity.committedModeAtomic.get();
		activity.selectedModeValue = activity.selectedModeAtomic.get();
	}

	private Void generateAnimation(){
		// Wait until a running filter preview has finished
		if(activity.applyRunning.get())
		{
			while(activity.applyRunning.get())
				;
		}
		// Holds the same lock that FilterPreviewTask's computePreview holds, so a preview render
		// and an animation build cannot run at the same time.
		synchronized(activity.lock)
		{
			// Each run gets a fresh random name, which becomes activity.fileName, so the player
			// and later tasks find the new output under the temp directory.
			String entryName = UUID.randomUUID().toString();
			String framesFilePath = AppConfig.tempDir + entryName;
			String version = null;
			// The earlier temporary output is deleted here because fileName is overwritten just
			// below, and its path would otherwise be lost.
			if(activity.fileName != null && (activity.fileName != "edit"))
			{
				File previousFile = new File(AppConfig.tempDir + activity.fileName);
				if(previousFile.exists() && previousFile.isFile())
					previousFile.delete();
			}
			activity.fileName = entryName;
			PackageManager pkgManager = activity.getPackageManager();
			String sourceDir;
			// If the lookup fails, sourceDir is null, and version stays null if the package info
			// call failed. Both are still passed to the generator.
			try
			{
				version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
				ApplicationInfo info = pkgManager.getApplicationInfo(activity.getPackageName(), 0);
				sourceDir = info.sourceDir;
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				sourceDir = null;
			}
			int regFilter = activity.committedRegularFilterAtomic.get();
			int premFilter = activity.committedPremiumFilterAtomic.get();
			// A value of 0 means no filter of that kind. For example, regular 3 and premium 0 give
			// one entry [3], while regular 3 and premium 7 give [7, 3], premium first. If both are
			// 0, the result is a single entry [0].
			int numFilters = ((regFilter == 0) || (premFilter == 0)) ? 1 : 2;
			int[] filterValues = new int[numFilters];
			if(numFilters == 1)
			{
				if(premFilter != 0)
					filterValues[0] = premFilter;
				else
					filterValues[0] = regFilter;
			}
			else
			{
				filterValues[0] = premFilter;
				filterValues[1] = regFilter;
			}
			// Each selection area becomes one region whose X and Y arrays come from the same list
			// index, so both lists must hold at least selectionAreasCount entries.
			MotionRegion motionRegions[] = new MotionRegion[activity.selectionAreasCount];
			for(int i = 0; i < activity.selectionAreasCount; i++)
			{
				motionRegions[i] = new MotionRegion();
				motionRegions[i].dataX = (short[])activity.selectionPointsX.get(i);
				motionRegions[i].dataY = (short[])activity.selectionPointsY.get(i);
			}
			// The playback mode is passed as its enum position rather than as the enum itself.
			int modeOrdinal = activity.playbackMode.ordinal();
			ImageManager.generateAnimation(framesFilePath, entryName, version,
					sourceDir, filterValues, numFilters, activity.committedModeAtomic.get(),
					activity.selectedModeAtomic.get(), motionRegions, modeOrdinal, activity.frameDelay,
					activity.fullFrame, activity.unpurchased);
			return null;
		}
	}

	@Override
	protected final Object doInBackground (Object params[])
	{
		return generateAnimation();
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		activity.playing = false;
		// When not saving, the new file is loaded into the player. When saving, a SaveTask starts
		// only if ownedFilters, indexed by the committed premium filter value, marks that filter
		// as owned.
		if(!activity.saving)
			activity.animationPlayer.load(AppConfig.tempDir + activity.fileName);
		else if(activity.saving && activity.ownedFilters[activity.committedPremiumFilterAtomic.get()] == true)
			new SaveTask(activity).execute(new Void[0]);
		PreviewActivity.setLoopReady(activity);
		progressDialog.dismiss();
		activity.saveButton.setEnabled(true);
		activity.cancelButton.setEnabled(true);
	}

	@Override
	protected final void onPreExecute()
	{
		progressDialog.show();
	}
}
