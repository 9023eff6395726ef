package com.application.fotodanz;

import android.os.AsyncTask;
import android.view.View;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Builds the Twitter client. With a saved token it signs in and starts the user name load;
 * otherwise it shows the authorization page, whose callback OAuthWebViewClient catches.
 */
final class TwitterAuthTask extends AsyncTask {

    final AlbumActivity	activity;

    AccessToken	accessToken = null;

    String	authorizationUrl = null;

    private Boolean signIn() {
        Boolean		status = true;

        ConfigurationBuilder	builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
        builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
        activity.twitter = new TwitterFactory(builder.build()).getInstance();

        accessToken = AlbumActivity.loadTwitterToken();

        try {
            if (accessToken != null) {
                activity.twitter.setOAuthAccessToken(accessToken);
                activity.twitter.verifyCredentials();

            } else {
                RequestToken	requestToken =
                    activity.twitter.getOAuthRequestToken("http://www.oauth-callback.example");
                authorizationUrl = requestToken.getAuthorizationURL();
            }

        } catch (TwitterException e) {
            e.printStackTrace();
            status = false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return signIn();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (!((Boolean) result)) {
            // Drop the saved token so the next share asks for a new one
            AlbumActivity.clearTwitterToken();

            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }

            activity.infoDialog.setMessage("Twitter login failed!");
            activity.infoDialog.show();

        } else if (accessToken != null) {
            // Start next task to display user's name
            new TwitterUserNameTask(activity).execute();

        } else {
            // Show OAuth view
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }

            activity.oauthWebView.loadUrl(authorizationUrl);
            activity.oauthWebView.setVisibility(View.VISIBLE);
        }

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    TwitterAuthTask(AlbumActivity activity) {

        this.activity = activity;
    }
}
