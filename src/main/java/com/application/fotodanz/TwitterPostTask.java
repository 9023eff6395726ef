package com.application.fotodanz;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import twitter4j.TwitterException;

/**
 * Tweets the message and the page link, then reports the outcome and resumes playback.
 */
final class TwitterPostTask extends AsyncTask {

    final AlbumActivity	activity;

    private twitter4j.Status postToTwitter() {
        twitter4j.Status	status = null;

        // Any failure leaves the status null, which onPostExecute reports as a failed post.
        try {
            status = activity.twitter.updateStatus(activity.messageText + " " + activity.pageUrl);

        } catch (TwitterException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return status;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return postToTwitter();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }

        if (result != null) {
            Toast toast = Toast.makeText(activity.getApplicationContext(),
                    "Your message is shared on Twitter!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, activity.toastYOffset);
            toast.show();
        } else {
            activity.infoDialog.setMessage("Twitter posting failed!");
            activity.infoDialog.show();
        }

        // Playback resumes whether or not the post succeeded.
        if (AlbumActivity.currentPlayer != null) {
            AlbumActivity.currentPlayer.unpause();
        }

        return;
    }

    @Override
    protected void onPreExecute() {
        if (activity.progressDialog != null) {
            activity.progressDialog.setMessage("Sharing on Twitter...");
        }
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    TwitterPostTask(AlbumActivity activity) {

        this.activity = activity;
    }
}
