/*
 * Watches page loads in a web view. When a load starts at the OAuth callback prefix, it takes the
 * oauth_verifier query parameter and hands it to a TwitterAccessTokenTask instead of calling
 * super.
 */
package com.application.fotodanz;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class OAuthWebViewClient extends WebViewClient {
	final AlbumActivity activity;

	OAuthWebViewClient(AlbumActivity albumActivity) {
		activity = albumActivity;
	}

	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (url.startsWith("http://www.oauth-callback.example")) {
			// If the parameter is absent, getQueryParameter returns null, and that null is still
			// passed to the task.
			String oAuthVerifier = Uri.parse(url).getQueryParameter(
					"oauth_verifier");
			TwitterAccessTokenTask twitterTask = new TwitterAccessTokenTask(
					activity);
			twitterTask.execute(new String[] { oAuthVerifier });
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	public final void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
}
