/*
 * Fetches the logged-in user's display name in the background, then sets up the posting panel on
 * the main thread. It shows the name, sets up the image title field, resets the message field with
 * its length limit and counter, shows twitterPanel and dismisses the progress dialog that
 * onPreExecute showed. TwitterAccessTokenTask starts it after a successful login, and userName
 * carries the result from the background thread to onPostExecute.
 */
package com.application.fotodanz;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.method.TextKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import twitter4j.TwitterException;
import twitter4j.User;

final class TwitterUserNameTask extends AsyncTask {

    String	userName = null;

    final AlbumActivity	activity;

    /**
     * Makes two calls, getting the screen name and then looking up the user by it. An
     * IllegalStateException or TwitterException leaves userName empty, so the label is blanked
     * instead of being set to null.
     */
    private Void loadUserName() {

        try {
            String screenName = activity.twitter.getScreenName();
            User user = activity.twitter.showUser(screenName);
            userName = user.getName();

        } catch (IllegalStateException e) {
            e.printStackTrace();
            userName = "";

        } catch (TwitterException e) {
            e.printStackTrace();
            userName = "";
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return loadUserName();
    }

    @Override
    protected void onPostExecute(Object result) {
        TextView	userNameText =
            (TextView) activity.findViewById(R.id.Twitter_Txt_User);
        userNameText.setText(userName);

        EditText	imageTitleText =
                    (EditText) activity.findViewById(R.id.Twitter_Edt_ImgTitle);

        // With imageTitleEditable set, the field shows activity.imageTitle in grey italics and
        // takes no input, because it has no key listener and no focus. Otherwise it starts empty
        // in black, and the default key listener and focus are restored.
        if (activity.imageTitleEditable.get()) {
            imageTitleText.setText(activity.imageTitle);
            imageTitleText.setTypeface(null, Typeface.ITALIC);
            imageTitleText.setTextColor(Color.GRAY);

            imageTitleText.setKeyListener(null);
            imageTitleText.setFocusable(false);
            imageTitleText.setFocusableInTouchMode(false);
            imageTitleText.setClickable(false);

        } else {
            imageTitleText.setText("");
            imageTitleText.setTypeface(null, Typeface.NORMAL);
            imageTitleText.setTextColor(Color.BLACK);

            imageTitleText.setKeyListener(TextKeyListener.getInstance());
            imageTitleText.setFocusable(true);
            imageTitleText.setFocusableInTouchMode(true);
            imageTitleText.setClickable(true);
        }

        activity.charsLeftView =
            (TextView) activity.findViewById(R.id.Twitter_Txt_CharsLeft);

        activity.smsMessageEdit =
                    (EditText) activity.findViewById(R.id.Twitter_Edt_PostMsg);
        // setFilters replaces any earlier filters; the LengthFilter caps the message at
        // smsMaxChars characters.
        activity.smsMessageEdit.setFilters(new InputFilter[]
            { new InputFilter.LengthFilter(activity.smsMaxChars) });
        // The field is cleared before the watcher is added, so this reset does not reach
        // smsTextWatcher.
        activity.smsMessageEdit.setText("");
        activity.smsMessageEdit.addTextChangedListener(activity.smsTextWatcher);

        // The counter starts at the full allowance, for example showing "140" when smsMaxChars is
        // 140.
        activity.charsLeftView.setText(String.valueOf(activity.smsMaxChars));

        activity.twitterPanel.setVisibility(View.VISIBLE);

        if (activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }

        return;
    }

    @Override
    protected void onPreExecute() {

        // Reuses the activity's dialog; if an earlier step left it showing, only the message
        // changes.
        activity.progressDialog.setMessage("Loading");
        if (!activity.progressDialog.isShowing()) {
            activity.progressDialog.show();
        }

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    TwitterUserNameTask(AlbumActivity activity) {

        this.activity = activity;
    }
}
