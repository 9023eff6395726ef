/*
 * Renders one still frame with the committed filters applied, to be shown as the player
 * background. onPreExecute asks the image manager for the reference frame's size, allocates the
 * pixel buffer and resets the player. The background step fills the buffer while holding the
 * activity lock. onPostExecute draws the result into a bitmap with a label overlay. If the
 * activity flagged a newer selection with applyPending, it chains a fresh task; otherwise it
 * notifies waiters on the lock and clears applyRunning, which ends the loops in other tasks that
 * wait on that flag.
 */
package com.application.fotodanz;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.widget.TextView;

import com.application.common.ImageManager;

final class FilterPreviewTask extends AsyncTask<Object, Void, Object>
{
	final PreviewActivity activity;
	private int[] pixels;
	private int previewWidth;
	private int previewHeight;
	
	public FilterPreviewTask(PreviewActivity activity)
	{
		super();
		this.activity = activity;
		this.pixels = null;
		// Marks the activity as being in preview state. PreviewLoadTask and LoopModeClickListener
		// branch on this flag.
		activity.playing = true;
	}
	
	private Void computePreview()
	{
		synchronized(activity.lock)
		{
			PackageManager pkgManager = activity.getPackageManager();
			ApplicationInfo info;
			String sourceDir = null;
			try
			{
				info = pkgManager.getApplicationInfo(activity.getPackageName(), 0);
				sourceDir = info.sourceDir;
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			int premFilter = activity.committedPremiumFilterAtomic.get();
			// Unlike AnimationTask, this keys only on the premium value. For example, premium 0
			// and regular 4 give [4], while premium 2 and regular 0 give [2, 0].
			int numFilters = (premFilter == 0) ? 1 : 2;
			int[] filterValues = new int[numFilters];
			if(numFilters > 1)
			{
				filterValues[0] = premFilter;
				filterValues[1] = activity.committedRegularFilterAtomic.get();
			}
			else
				filterValues[0] = activity.committedRegularFilterAtomic.get();
			ImageManager.previewColorFilter(pixels, filterValues, numFilters,
											activity.committedModeAtomic.get(),
											activity.selectedModeAtomic.get(),
											sourceDir);
			return null;
		}
	}

	@Override
	protected final Object doInBackground (Object params[])
	{
		return computePreview();
	}
	
	@Override
	protected final void onPostExecute(Object obj)
	{
		Bitmap bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Copies the buffer row by row with a stride of previewWidth, then drops the reference to
		// it.
		canvas.drawBitmap(pixels, 0, previewWidth, 0, 0, previewWidth, previewHeight, false, null);
		pixels = null;
		TextView filterTxt = (TextView)activity.findViewById(R.id.Preview_Lbl_FilterType);
		int premFilter = activity.committedPremiumFilterAtomic.get();
		// The premium wording is used only for a nonzero premium filter that ownedFilters does not
		// mark as owned.
		if((premFilter != 0) && (activity.ownedFilters[premFilter] != true))
			filterTxt.setText("  $$$ Premium Filter Preview\nFREE to TRY - Tap to animate...");
		else
			filterTxt.setText("  Filter Preview\nTap to animate...");
		Bitmap txtBitmap = PreviewActivity.captureViewBitmap(filterTxt);
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		int txtImgWidth = txtBitmap.getWidth();
		int posX = ((width - txtImgWidth) / 2);
		// The label is centred horizontally and placed 250 pixels above the bottom edge of the
		// frame.
		int posY = (height - 250);
		canvas.drawBitmap(txtBitmap, posX, posY, null);
		boolean settingsDirty = activity.settingsDirty.get();
		// A set settingsDirty means a cancel is in progress, so this frame is not shown.
		if(!settingsDirty && (bitmap != null))
		{
			activity.animationPlayer.setBackground(bitmap);
		}
		// A newer selection arrived while this preview was computed: run again with it
		if(activity.applyPending.getAndSet(false) && !settingsDirty)
		{
			// The committed values are copied into the target fields before the chained task
			// starts.
			activity.regularFilterTarget.set(activity.committedRegularFilterAtomic.get());
			activity.premiumFilterTarget.set(activity.committedPremiumFilterAtomic.get());
			activity.modeTarget.set(activity.committedModeAtomic.get());
			activity.selectedModeTarget.set(activity.selectedModeAtomic.get());
			FilterPreviewTask task = new FilterPreviewTask(activity);
			task.execute(new Void[0]);
		}
		else
		{
			synchronized(activity.lock)
			{
				// Waiters on the lock are woken first, and applyRunning is cleared after that.
				activity.lock.notify();
			}
			activity.applyRunning.set(false);
		}
	}
	
	@Override
	protected final void onPreExecute()
	{
		int[] props = new int[4];
		// Only the first two of the four properties, width and height, are used.
		ImageManager.getFilteredFrameProperties(activity.refFrameIndex, props);
		previewWidth = props[0];
		previewHeight = props[1];
		pixels = new int[previewWidth * previewHeight];
		activity.animationPlayer.reset();
	}
}
