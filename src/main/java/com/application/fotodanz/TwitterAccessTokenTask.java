package com.application.fotodanz;

import android.os.AsyncTask;
import android.view.View;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * Exchanges an OAuth PIN for an access token in the background, then starts the user name load (or
 * tells the failure) and hides the login view.
 */
final class TwitterAccessTokenTask extends AsyncTask {

    final AlbumActivity	activity;

    private Boolean fetchAccessToken(String... strings) {
        AccessToken	accessToken = null;
        String		pin = strings[0];
        Boolean		status = false;

        try {
            accessToken = activity.twitter.getOAuthAccessToken(pin);
            AlbumActivity.saveTwitterToken(accessToken);
            status = true;

        } catch (TwitterException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Callers must pass a String[] whose first element is the PIN. Separate String arguments
     * arrive as an Object[], and this cast then fails.
     */
    @Override
    protected Object doInBackground(Object... params) {
        return fetchAccessToken((String[]) params);
    }

    /**
     * Runs whether or not the token exchange succeeded; a failure is told instead of loading the
     * user's name.
     */
    @Override
    protected void onPostExecute(Object result) {
        if ((Boolean) result) {
            // Start next task to display user's name
            new TwitterUserNameTask(activity).execute();
        } else {
            activity.infoDialog.setMessage("Twitter login failed!");
            activity.infoDialog.show();
        }

        // Hide OAuth view
        activity.oauthWebView.setVisibility(View.GONE);

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    TwitterAccessTokenTask(AlbumActivity activity) {

        this.activity = activity;
    }
}
