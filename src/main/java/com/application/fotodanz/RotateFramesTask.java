/*
 * Rewrites the current album animation to its own file as a GIF with every frame turned 90 degrees
 * left, then reloads the player from that file. onPreExecute shows the progress dialog and pauses
 * the player. doInBackground reads the delay, frame count and guid from
 * AlbumActivity.currentPlayer and takes the rotated frames from its ImageStorage, in order, into a
 * GIFEncoder. onPostExecute refreshes both adapters and loads the same path again. Both steps
 * build the path from AlbumActivity's static sharedFileNames and currentIndex, so the index has to
 * stay the same while the task runs.
 */
package com.application.fotodanz;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.application.common.AppConfig;
import com.application.common.GIFEncoder;
import com.application.common.ImageStorage;

import java.util.UUID;

final class RotateFramesTask extends AsyncTask{
	
	final AlbumActivity activity;
	
	@Override
	protected final Object doInBackground(final Object... params){
		return rotateFrames();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected final void onPostExecute(final Object v){
		
		// With no progress dialog, nothing is refreshed or reloaded.
		if(activity.progressDialog != null){
			activity.galleryAdapter.notifyDataSetChanged();
			activity.pagerAdapter.notifyDataSetChanged();

			// Loading the rewritten file makes the player show the rotated frames. load stops the
			// old timer and refills the storage.
			final String filePath = AppConfig.rootDir + AlbumActivity.sharedFileNames.get(AlbumActivity.currentIndex);
			if(AlbumActivity.currentPlayer != null)
				AlbumActivity.currentPlayer.load(filePath);
			activity.progressDialog.dismiss();
		}
		
		return ;
	}
	
	RotateFramesTask(final AlbumActivity activity){
		super();
		
		this.activity = activity;
	}
	
	private Void rotateFrames(){

		// Without a player there are no frames to read, and the file is left untouched.
		if(AlbumActivity.currentPlayer == null)
			return null;
		// The frames come from the player's in-memory storage, not from the file, so the file can
		// be overwritten while they are encoded.
		String filePath = AppConfig.rootDir + AlbumActivity.sharedFileNames.get(AlbumActivity.currentIndex);
		final ImageStorage storage = AlbumActivity.currentPlayer.getStorage();
		if(storage == null){
			Log.e("AlbumActivity", "ImageStorage = null");
			return null;
		}
		
		final int delay = AlbumActivity.currentPlayer.getDelay();
		final int framesCount = AlbumActivity.currentPlayer.getFramesCount();
		final String guid = AlbumActivity.currentPlayer.getGuid();
		
		int curFrame;
		int curX;
		int curY;
		int sizeX;
		int sizeY;
		// Receives x, y, width and height of one rotated frame.
		int props[] = new int[4];
		GIFEncoder encoder = new GIFEncoder();
		
		// The encoder is set up in this order: start on the target path, set the frame delay, turn
		// off looping. Frames are added next, and finish comes last.
		encoder.initEncoder();
		encoder.startEncoding(filePath);
		encoder.setDelay(delay);
		encoder.disableRepeat();
		
		// frame 0
		curFrame = 0;
		storage.getPropertiesRotated_90Left(curFrame,props);
		curX = props[0]; curY = props[1]; sizeX = props[2]; sizeY = props[3];
		// This pixel array is sized from the first rotated frame (a 100x60 frame gives 6000 ints),
		// and the loop passes it again for each later frame.
		int[] data = new int[sizeX * sizeY];
		storage.getBufferRotated_90Left(curFrame, data);
		encoder.addFrame(sizeX, sizeY, data, curX, curY);
		
		// The remaining frames, 1 to framesCount - 1, follow in their original order.
		for(curFrame = 1; curFrame < framesCount; curFrame++){
			storage.getPropertiesRotated_90Left(curFrame, props);
			curX = props[0]; curY = props[1];
			sizeX = props[2]; sizeY = props[3];
			storage.getBufferRotated_90Left(curFrame, data);
			encoder.addFrame(sizeX, sizeY, data, curX, curY);
		}
		
		String appVer;
		try{
			// The app's version name is handed to finish. If the package lookup fails, null is
			// passed instead.
			appVer = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName;
		}
		catch(PackageManager.NameNotFoundException e){
			Log.e("Fotodanz Preview", e.getMessage());
			appVer = null;
		}
		// The animation's own guid is kept when it has one. Otherwise a new random UUID string is
		// used.
		if(guid == null)
			encoder.finish(UUID.randomUUID().toString(), appVer);
		else
			encoder.finish(guid, appVer);
		
		return null;
	}

	@Override
	protected final void onPreExecute(){
		
		// The player is paused only when this call is the one that opens the dialog.
		if(activity.progressDialog != null){
			activity.progressDialog.setMessage("Rotating...");
            if(!activity.progressDialog.isShowing()){
            	activity.progressDialog.show();
                if(AlbumActivity.currentPlayer != null)
                	AlbumActivity.currentPlayer.pause();
            }
        }
	}

}
