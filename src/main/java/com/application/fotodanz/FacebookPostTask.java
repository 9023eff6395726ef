/*
 * Posts the activity's image title, message, page link and picture URL to the user's feed through
 * the Facebook request API on a background thread. It then reports the outcome: a toast at the top
 * when a response string came back, or the info dialog otherwise. Either way it resumes the
 * current player. onPreExecute only changes the progress dialog's message; it doesn't show the
 * dialog.
 */
package com.application.fotodanz;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

final class FacebookPostTask extends AsyncTask {
	final AlbumActivity activity;
	
	FacebookPostTask(AlbumActivity albumActivity) {
		activity = albumActivity;
	}
	
	private String postToFacebook() {
		String s = null;
		Bundle bundle = new Bundle();
		bundle.putString("name", activity.imageTitle);
		bundle.putString("message", activity.messageText);
		bundle.putString("link", activity.pageUrl);
		bundle.putString("picture", activity.imageUrl);
		
		try {
			s = activity.facebook
			.request("me/feed", bundle, "POST");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		return s;
	}

	protected final Object doInBackground(Object params[]) {
		return postToFacebook();
	}

	protected final void onPostExecute(Object obj) {
		String s = (String) obj;
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		
		if (s != null) {
			Toast toast = Toast
			.makeText(activity.getApplicationContext(),
					"You message is shared on Facebook!",
					Toast.LENGTH_LONG);
			// toastYOffset is measured down from the top edge.
			toast.setGravity(Gravity.TOP, 0, activity.toastYOffset);
			toast.show();
		} else {
			activity.infoDialog.setMessage("Facebook posting failed!");
			activity.infoDialog.show();
		}
		
		if (AlbumActivity.currentPlayer != null) {
			AlbumActivity.currentPlayer.unpause();
		}
	}

	protected final void onPreExecute() {
		if (activity.progressDialog != null) {
			activity.progressDialog.setMessage("Sharing on Facebook...");
		}
	}
}
