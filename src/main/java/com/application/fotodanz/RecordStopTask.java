package com.application.fotodanz;

import java.util.TimerTask;

final class RecordStopTask extends TimerTask {

    final CaptureActivity	activity;

    @Override
    public void run() {
        // Runs on the Timer thread, so the button toggle is posted to the activity's handler.
        activity.handler.post(new RecordStopRunnable(this));
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    RecordStopTask(CaptureActivity activity) {

        this.activity = activity;
    }
}
