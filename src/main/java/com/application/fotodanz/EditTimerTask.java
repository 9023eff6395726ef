package com.application.fotodanz;

import java.util.TimerTask;

final class EditTimerTask extends TimerTask {

    final EditActivity	activity;

    @Override
    public void run() {
        // Fired on the Timer thread, so the frame step is posted to the activity's handler.
        activity.handler.post(new EditTimerRunnable(this));
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    EditTimerTask(EditActivity activity) {

        this.activity = activity;
    }
}
