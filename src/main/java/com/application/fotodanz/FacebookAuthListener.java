package com.application.fotodanz;

import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Cancel and both failure callbacks only report through infoDialog.
 */
public final class FacebookAuthListener implements com.b.a.d {
	final AlbumActivity activity;

	public FacebookAuthListener(AlbumActivity albumActivity) {
		activity = albumActivity;
	}
	
	public final void a() {
		activity.infoDialog.setMessage("Facebook authorization canceled!");
		activity.infoDialog.show();
	}

	public final void a(Bundle values) {
		com.b.a.b session = activity.facebook;
		// Mode 0 is private. commit() writes synchronously, so the token and expiry are stored
		// before LoadUserTask starts.
		SharedPreferences.Editor editor = activity.getSharedPreferences(
				"facebook-session", 0).edit();
		editor.putString("access_token", session.b());
		editor.putLong("expires_in", session.c());
		editor.commit();
		LoadUserTask loadUserTask = new LoadUserTask(activity, (byte) 0);
		loadUserTask.execute(new Void[0]);
	}

	public final void a(com.b.a.a dialogerror) {
		activity.infoDialog.setMessage("Facebook authorization failed!");
		activity.infoDialog.show();
	}

	public final void a(com.b.a.e fbAuthFail) {
		activity.infoDialog.setMessage("Facebook authorization failed!");
		activity.infoDialog.show();
	}
}
