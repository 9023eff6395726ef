package com.application.fotodanz;

import java.util.TimerTask;

final class ReenableCaptureTask extends TimerTask {

    final CaptureActivity	activity;

    @Override
    public void run() {

        // The timestamp is reset before recording resumes, so the first frame after that waits out
        // the full 65 ms gap.
        activity.lastTimestamp = System.currentTimeMillis();
        activity.recording.set(true);

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    ReenableCaptureTask(CaptureActivity activity) {

        this.activity = activity;
    }
}
