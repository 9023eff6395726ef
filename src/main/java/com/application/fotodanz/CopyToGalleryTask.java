/*
 * Copies the animation file at AlbumActivity.currentIndex from AppConfig.rootDir into the public
 * Pictures directory under the same name, then broadcasts a media-scan request for the copy.
 * onPreExecute runs on the UI thread: it sets the progress message and, if the dialog isn't
 * showing yet, shows it and pauses the current player. doInBackground does the copy, and
 * onPostExecute dismisses the dialog and unpauses the player.
 */
package com.application.fotodanz;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.application.common.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

final class CopyToGalleryTask extends AsyncTask {
	final AlbumActivity activity;
	
	CopyToGalleryTask(AlbumActivity albumActivity) {
		activity = albumActivity;
	}

	private Void copyAnimationToGallery() {
		// The index is read when the background work runs, so the copied file is whichever one is
		// current at that moment.
		File sourceFile = new File(AppConfig.rootDir + AlbumActivity.sharedFileNames.get(AlbumActivity.currentIndex));
		File pictures = Environment
		.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// mkdirs returns false when the directory already exists; its result isn't checked, and
		// the copy proceeds either way.
		pictures.mkdirs();
		File destinationFile = new File(pictures.getAbsolutePath() + "/" + AlbumActivity.sharedFileNames.get(AlbumActivity.currentIndex));
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try (FileInputStream fileInputStream = new FileInputStream(sourceFile);
				FileOutputStream fileOutputStream = new FileOutputStream(destinationFile)) {
			FileChannel inputChannel = fileInputStream.getChannel();
			FileChannel outputChannel = fileOutputStream.getChannel();
			// Requests a transfer from offset 0 through the source size. Both streams close
			// automatically when the try block ends.
			inputChannel.transferTo(0L, inputChannel.size(), outputChannel);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The scan request lets the system media index pick up the new file so gallery apps can
		// list it.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(destinationFile);
		intent.setData(uri);
		activity.sendBroadcast(intent);
		
		return null;
	}

	protected final Object doInBackground(Object params[]) {
		return copyAnimationToGallery();
	}

	protected final void onPostExecute(Object obj) {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		
		if (AlbumActivity.currentPlayer != null) {
			AlbumActivity.currentPlayer.unpause();
		}
	}

	protected final void onPreExecute() {
		if (activity.progressDialog != null) {
			activity.progressDialog.setMessage("Copying Animation to Gallery...");
			
			if (!activity.progressDialog.isShowing()) {
				activity.progressDialog.show();
				if (AlbumActivity.currentPlayer != null) {
					AlbumActivity.currentPlayer.pause();
				}
			}	
		}
	}
}
