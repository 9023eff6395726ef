/*
 * Loads the animation file at a given pager position into an AnimationPlayer. onPreExecute stops
 * and resets the player and shows the indeterminate progress bar. doInBackground waits out any
 * load already in progress, then loads the file from AppConfig.rootDir under the player's lock.
 * onPostExecute hides the bar, records the player's guid as the share target and clears
 * scaledGifPath. A null player makes each step do nothing.
 */
package com.application.fotodanz;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.application.common.AppConfig;
import com.application.widgets.AnimationPlayer;

public final class LoadAnimationTask extends AsyncTask {
	final AlbumActivity activity;
	private ProgressBar progressBar;
	private AnimationPlayer player;
	private int position;
 
	public LoadAnimationTask(AlbumActivity albumActivity, AnimationPlayer animationPlayer, int index) {
		activity = albumActivity;
		player = animationPlayer;
		position = index;
	}

	private Void loadAnimation() {
		if (player != null) {
			synchronized (player) {
				// wait until the player has finished its current load
				while (player.isLoading()) {
				}
				String s = AppConfig.rootDir + AlbumActivity.sharedFileNames.get(position);
				player.load(s);
			}
		} 

		return null; 
	}
	
	protected final Object doInBackground(Object params[]) {
		return loadAnimation();
	}

	protected final void onPostExecute(Object obj) {
		if (player != null) {
			// The bar is hidden once loading ends; onPreExecute shows it.
			progressBar.setVisibility(View.INVISIBLE);
			progressBar = null;
			// The guid and the cleared scaledGifPath are set together, so no earlier path stays
			// paired with the newly loaded animation.
			activity.shareImageGuid = player.getGuid();
			activity.scaledGifPath = null;
		}
		super.onPostExecute(obj);
	}

	protected final void onPreExecute() {
		if (player != null) {
			synchronized (player) {
				player.stop();
				player.reset();
			}

			progressBar = (ProgressBar) activity.findViewById(R.id.progressLoadAnimation);
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		} 
	}
}
