/*
 * Runs ImageManager.scaleAnimation on the current album file in the background and passes the
 * result to the activity through its scaledGifPath field. onPreExecute shows the progress dialog
 * and pauses the player. onPostExecute dismisses the dialog, checks the result, then either shows
 * an error toast and resets moreButton or runs shareAction, and in both cases unpauses the player.
 */
package com.application.fotodanz;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.application.common.AppConfig;
import com.application.common.ImageManager;

/**
 * Scales the current album file to maxSize bytes in the background. The share action runs only if a usable
 * path comes back.
 */
final class ScaleGifTask extends AsyncTask{
	
	final AlbumActivity activity;
	/**
	 * Passed unchanged to scaleAnimation as the size limit.
	 */
	int maxSize = 0;
	ShareAction shareAction;
	
	ScaleGifTask(final AlbumActivity activity,final int maxSize,final ShareAction action){
		super();
		
		this.activity = activity;
		this.maxSize = maxSize;
		shareAction = action;
	}
	
	@Override
	protected final Object doInBackground(final Object... params){
		
		// The application's uuid is passed along to the scaler.
		final String uuid = fotodanzApplication.getUuid();

		// The result goes into an activity field so that shareAction can read it later. Null, or a
		// string containing "ERR:", means failure.
		activity.scaledGifPath = ImageManager.scaleAnimation(AppConfig.rootDir + AlbumActivity.sharedFileNames.get(AlbumActivity.currentIndex), uuid, maxSize);
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected final void onPostExecute(final Object v){
		
		if(activity.progressDialog != null)
        	activity.progressDialog.dismiss();

				
		// An error result carries its message after the first five characters, so "ERR: too big"
		// shows as "too big". A null result gets a fixed message.
		if(activity.scaledGifPath == null || (activity.scaledGifPath != null && activity.scaledGifPath.contains("ERR:"))){
			
			activity.moreButton.reset();
			String txt;
			if(activity.scaledGifPath != null)
				txt = activity.scaledGifPath.substring(5);
			else
				txt = "There was an error scaling the GIF file!";
		
			Toast toast = Toast.makeText(activity.getApplicationContext(), txt, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, activity.toastYOffset);
			toast.show();
			// The field is cleared so that no later step treats the error text as a path.
			activity.scaledGifPath = null;
			
		}
		else{
			
			if(shareAction != null)
                shareAction.perform();
	    }
		
		// This runs on both outcomes. unpause only restarts a player that is paused or stopped.
		if(AlbumActivity.currentPlayer != null)
     	   AlbumActivity.currentPlayer.unpause();
		
		super.onPostExecute(v);
	}
	
	@Override
	protected final void onPreExecute(){
		if(activity.progressDialog != null){
            activity.progressDialog.setMessage("Scaling down GIF file...");
            if(!activity.progressDialog.isShowing()){
            	activity.progressDialog.show();
                if(AlbumActivity.currentPlayer != null)
                	AlbumActivity.currentPlayer.pause();
            }
        }
	}

}
