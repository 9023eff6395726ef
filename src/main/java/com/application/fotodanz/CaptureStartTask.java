package com.application.fotodanz;

import java.util.TimerTask;

final class CaptureStartTask extends TimerTask {

    final CaptureActivity	activity;

    /**
     * Runs on the Timer thread, so the screen work is posted to the activity's handler.
     */
    @Override
    public void run() {
        activity.handler.post(new CaptureStartRunnable(this));
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    CaptureStartTask(CaptureActivity activity) {

        this.activity = activity;
    }
}
