/*
 * Turns a long press on the capture screen into activity.toggleRecordTime(); every other gesture
 * keeps the default no-op handling of SimpleOnGestureListener.
 */
package com.application.fotodanz;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {

    final CaptureActivity	activity;

    @Override
    public void onLongPress(MotionEvent event) {

        activity.toggleRecordTime();

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * @param activity Must be specified.
     */
    CaptureGestureListener(CaptureActivity activity) {
        super();

        this.activity = activity;
    }
}
