/*
 * Created by the capture activity to process its frames, each step reading that activity's fields.
 * onPreExecute shows a non-cancelable horizontal bar whose maximum is frameCount. doInBackground
 * processes indices 0 to frameCount-1 between initProcessor and releaseProcessor and saves the
 * returned flag in frameBrightnessOk. onPostExecute hides the overlay and chronometer, then starts
 * editing.
 */
package com.application.fotodanz;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import com.application.common.ImageManager;

/**
 * Runs every recorded frame through the processor behind a progress bar, then hands the results to
 * startEditActivity.
 */
final class CaptureProcessTask extends AsyncTask {

    ProgressDialog	dialog = null;

    final CaptureActivity	activity;

    @Override
    protected Object doInBackground(Object... arg0) {
        int	frameIndex;

        // Camera id 0 counts as the back camera; any other id is passed as false.
        boolean backCamera = (0 == activity.cameraId);

        ImageManager.initProcessor();
        for (frameIndex = 0; frameIndex < activity.frameCount; frameIndex++) {
            ImageManager.process(frameIndex, backCamera);
            dialog.incrementProgressBy(1);
        }
        // releaseProcessor must follow the last process call, and its boolean result becomes
        // frameBrightnessOk.
        activity.frameBrightnessOk = ImageManager.releaseProcessor();

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {

        activity.overlayView.setVisibility(View.INVISIBLE);
        activity.recordChronometer.setVisibility(View.INVISIBLE);

        if (null != dialog) {
            dialog.dismiss();
        }
        // Cleared after dismissing so that no later code can dismiss the same dialog again.
        dialog = null;

        activity.startEditActivity();

        return;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = new ProgressDialog(activity.appContext);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.setMessage("Processing capture...");
        // One step per frame, so the bar is full when the loop ends; for example, 46 frames gives
        // a maximum of 46.
        dialog.setMax(activity.frameCount);
        dialog.show();

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    CaptureProcessTask(CaptureActivity activity) {

        this.activity = activity;
    }
}
