/*
 * When the recorder reports that its maximum duration was reached, toggles the record button so
 * the code that reacts to that button's state runs; other info codes are ignored.
 */
package com.application.fotodanz;

import android.media.MediaRecorder;

final class RecorderInfoListener implements MediaRecorder.OnInfoListener {

    final AudioActivity	activity;

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {

        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            activity.recordButton.toggle();
        }

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    RecorderInfoListener(AudioActivity activity) {

        this.activity = activity;
    }
}
