package com.application.fotodanz;

import java.util.TimerTask;

final class CaptureTimerTask extends TimerTask {

    final CaptureActivity	activity;

    /**
     * Runs on the Timer thread, so the screen work is posted to the activity's handler.
     */
    @Override
    public void run() {
        activity.handler.post(new CaptureTimerRunnable(this));
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    CaptureTimerTask(CaptureActivity activity) {

        this.activity = activity;
    }
}
