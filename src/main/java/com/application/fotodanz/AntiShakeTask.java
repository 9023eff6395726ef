/*
 * Runs the anti-shake estimate on a background thread and reports the outcome with toasts anchored
 * at the top of the screen, offset by activity.topOffset. onPreExecute warns first when anti-shake
 * is not required or the light is too low. doInBackground publishes progress 0 so the activity
 * shows its anti-shake progress. Then, unless pendingFlag is set, it stores the result of
 * ImageManager.estimateMotionFrames in antiShakeApplied. onPostExecute dismisses the activity's
 * progress dialog and warns when nothing was applied. Each toast is cancelled 2000 ms after it is
 * shown by a posted Runnable, and the flags it reads are EditActivity fields read from both
 * threads.
 */
package com.application.fotodanz;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.application.common.ImageManager;
import com.application.common.MotionRegion;

final class AntiShakeTask extends AsyncTask {

    MotionRegion	motionRegion = null;

    /**
     * Written on the background thread and read in onPostExecute; stays false whenever the
     * estimate is skipped.
     */
    boolean	antiShakeApplied = false;

    final EditActivity	activity;

    private Bitmap detectShake() {

        // Progress value 0 is the start signal that onProgressUpdate turns into
        // showAntiShakeProgress.
        this.publishProgress(new Integer[] { 0 });

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // With pendingFlag set the estimate is skipped and onPostExecute shows no warning. The
        // argument is true only when antishakeRequired and brightnessOk are both true.
        if (!activity.pendingFlag) {
            antiShakeApplied =
                ImageManager.estimateMotionFrames(activity.antishakeRequired &&
                                                  activity.brightnessOk);
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object... params) {

        return detectShake();
    }

    @Override
    protected void onPostExecute(Object result) {

        if (null != activity.progressDialog) {
            activity.progressDialog.dismiss();
        }

        // Warns only after an estimate actually ran and returned false, and clears motionRegion in
        // that case.
        if (!activity.pendingFlag && !antiShakeApplied) {
            Toast toast = Toast.makeText(activity.getApplicationContext(),
                    "Too much motion detected.\n" +
                            "Anti-shake is NOT applied.",
                    Toast.LENGTH_LONG);

            try {
                // The toast view may not be a LinearLayout with a TextView first, or be null (text
                // toasts on newer platforms). Either only leaves the text uncentred.
                TextView v = ((TextView) ((LinearLayout) toast.getView()).
                                getChildAt(0));
                v.setGravity(Gravity.CENTER_HORIZONTAL);

            } catch (ClassCastException | NullPointerException e) {
                Log.w("EditActivity", e.getMessage());
            }
            toast.setGravity(Gravity.TOP, 0, activity.topOffset);
            toast.show();

            (new Handler()).postDelayed(new AntiShakeToastCancelRunnable(toast),
                                        2000);		// delay 2sec

            motionRegion = null;
        }
    }

    @Override
    protected void onPreExecute() {

        String msg = null;

        // Picks at most one warning. The motion message is used when anti-shake is not required,
        // otherwise the low-light message when brightness is not ok. With both flags true, msg
        // stays null and no toast appears.
        if (!activity.antishakeRequired) {
            msg = "Too much motion detected.\n" +
                    "Anti-shake is NOT applied.";

        } else if (!activity.brightnessOk) {
            msg = "Light level too low.\n" +
                    "Anti-shake is NOT applied.";
        }

        if (activity.antishakeRequired && activity.brightnessOk) {
            msg = null;
        }

        if (null != msg) {
            Toast toast = Toast.makeText(activity.getApplicationContext(),
                    msg,
                    Toast.LENGTH_LONG);

            // Same toast handling as in onPostExecute; only the message and the cancel Runnable
            // differ.
            try {
                TextView v = ((TextView) ((LinearLayout) toast.getView()).
                                getChildAt(0));
                v.setGravity(Gravity.CENTER_HORIZONTAL);

            } catch (ClassCastException | NullPointerException e) {
                Log.w("EditActivity", e.getMessage());
            }
            toast.setGravity(Gravity.TOP, 0, activity.topOffset);
            toast.show();

            (new Handler())
                    .postDelayed(new ToastCancelRunnable(toast), 2000);
        }

        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object... values) {

        // Casting the varargs array itself works only because detectShake passes an Integer[]; any
        // other array type would throw ClassCastException here.
        Integer progress = ((Integer[]) values)[0];

        // A value of 0 starts the progress display. Any other value is a step count added to the
        // dialog, and the dialog leaves indeterminate mode before the first such step. With a null
        // dialog the update is dropped.
        if (0 == progress) {
            activity.showAntiShakeProgress();
        } else {
            if (null != activity.progressDialog) {
                if (activity.progressDialog.isIndeterminate()) {
                    activity.progressDialog.setIndeterminate(false);
                }
                activity.progressDialog.incrementProgressBy(progress);
            }
        }

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    AntiShakeTask(EditActivity activity) {

        this.activity = activity;
    }
}
