/*
 * Receives the result of the Facebook login dialog for AlbumActivity. Cancel and both error
 * callbacks show a message in the activity's shared info dialog. Success stores the session's
 * access token and expiry in the private "facebook-session" preferences, then starts a
 * FacebookUserNameTask.
 */
package com.application.fotodanz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public final class FacebookAuthListener implements Facebook.DialogListener {
	final AlbumActivity activity;

	public FacebookAuthListener(AlbumActivity albumActivity) {
		activity = albumActivity;
	}
	
	public final void onCancel() {
		activity.infoDialog.setMessage("Facebook authorization canceled!");
		activity.infoDialog.show();
	}

	public final void onComplete(Bundle values) {
		Facebook session = activity.facebook;
		// commit() writes synchronously, so the token and expiry are stored before
		// FacebookUserNameTask starts.
		SharedPreferences.Editor editor = activity.getSharedPreferences(
				"facebook-session", Context.MODE_PRIVATE).edit();
		// The token and expiry are read from the activity's Facebook session, not from the values
		// bundle.
		editor.putString("access_token", session.getAccessToken());
		editor.putLong("expires_in", session.getAccessExpires());
		editor.commit();
		FacebookUserNameTask userNameTask = new FacebookUserNameTask(activity);
		userNameTask.execute(new Void[0]);
	}

	public final void onError(DialogError error) {
		activity.infoDialog.setMessage("Facebook authorization failed!");
		activity.infoDialog.show();
	}

	public final void onFacebookError(FacebookError error) {
		activity.infoDialog.setMessage("Facebook authorization failed!");
		activity.infoDialog.show();
	}
}
