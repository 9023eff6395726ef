// Stand-in for the Facebook SDK's session, under the name the app calls (com.b.a.b), with only the
// members AlbumActivity, FacebookAuthListener, LoadUserTask and FacebookPostTask call. A plain
// sign-in without network: authorizing signs the one stand-in user in at once, "me" answers that
// user, and a post to "me/feed" is recorded in a list a test can read.
package com.b.a;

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

public class b {

	public static final String USER_ID = "100001";
	public static final String USER_NAME = "Stand-in User";
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	private static final List<Bundle> posts = new ArrayList<Bundle>();

	private String accessToken = null;
	private long accessExpires = 0;

	public b(String appId) {
	}

	/** For tests: the parameters of every post to "me/feed", oldest first (a test may clear it). */
	public static List<Bundle> postsForTest() {
		return posts;
	}

	/** Sets the access token. */
	public void b(String token) {
		accessToken = token;
	}

	/** Sets the time (ms since the epoch) at which the access token expires. */
	public void a(long expires) {
		accessExpires = expires;
	}

	/** The access token, or null. */
	public String b() {
		return accessToken;
	}

	/** The time (ms since the epoch) at which the access token expires. */
	public long c() {
		return accessExpires;
	}

	/** Whether the session holds a token that has not expired. */
	public boolean a() {
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	/** Signs in at once: a new token and expiry, handed to the listener on the main looper. */
	public void a(Activity activity, String[] permissions, final d listener) {
		accessToken = UUID.randomUUID().toString();
		accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
		final Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_MS / 1000));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.a(values);
			}
		});
	}

	/** Activity results finish a sign-in elsewhere; this sign-in has already finished. */
	public void a(int requestCode, int resultCode, Intent data) {
	}

	/** A GET of the graph path. */
	public String request(String path) throws IOException {
		return a(path, new Bundle(), "GET");
	}

	/** Answers the graph path as JSON text: "me" is the user, a POST to "me/feed" the new post's id. */
	public String a(String path, Bundle params, String method) throws IOException {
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
}
