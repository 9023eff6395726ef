// Stand-in for the Facebook SDK's session (com.facebook.android.Facebook), with only the
// members AlbumActivity, FacebookAuthListener, FacebookUserNameTask and FacebookPostTask call. A
// plain sign-in without network: authorizing signs the one stand-in user in at once, "me" answers
// that user, and a post to "me/feed" is recorded in a list a test can read.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Facebook {

	public static final String USER_ID = "100001";
	public static final String USER_NAME = "Stand-in User";
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	private static final List<Bundle> posts = new ArrayList<Bundle>();

	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
	}

	/** For tests: the parameters of every post to "me/feed", oldest first (a test may clear it). */
	public static List<Bundle> postsForTest() {
		return posts;
	}

	/** Sets the access token. */
	public void setAccessToken(String token) {
		accessToken = token;
	}

	/** Sets the time (ms since the epoch) at which the access token expires. */
	public void setAccessExpires(long expires) {
		accessExpires = expires;
	}

	/** The access token, or null. */
	public String getAccessToken() {
		return accessToken;
	}

	/** The time (ms since the epoch) at which the access token expires. */
	public long getAccessExpires() {
		return accessExpires;
	}

	/** Whether the session holds a token that has not expired. */
	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	/** Signs in at once: a new token and expiry, handed to the listener on the main looper. */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
		final Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_MS / 1000));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** Activity results finish a sign-in elsewhere; this sign-in has already finished. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** A GET of the graph path. */
	public String request(String path) throws IOException {
		return request(path, new Bundle(), "GET");
	}

	/** Answers the graph path as JSON text: "me" is the user, a POST to "me/feed" the new post's id. */
	public String request(String path, Bundle params, String method) throws IOException {
		if ("POST".equals(method) && "me/feed".equals(path)) {
			synchronized (posts) {
				posts.add(new Bundle(params));
				return "{\"id\":\"" + USER_ID + "_" + posts.size() + "\"}";
			}
		}
		if ("GET".equals(method) && "me".equals(path)) {
			return "{\"id\":\"" + USER_ID + "\",\"name\":\"" + USER_NAME + "\"}";
		}
		throw new FileNotFoundException(method + " " + path);
	}

	// The dialog listener: onCancel() canceled, onComplete(Bundle) completed with the session
	// values, onError(DialogError) dialog error, onFacebookError(FacebookError) Facebook error.
	public interface DialogListener {
		void onCancel();

		void onComplete(Bundle values);

		void onError(DialogError error);

		void onFacebookError(FacebookError error);
	}
}
