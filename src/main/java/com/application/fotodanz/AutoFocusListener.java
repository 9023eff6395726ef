/*
 * Once autofocus completes, posts an OrientationRunnable to run 300 ms later on this thread,
 * whether or not focus succeeded; nothing is posted after captureCancelled is set.
 */
package com.application.fotodanz;

import android.hardware.Camera;
import android.os.Handler;

final class AutoFocusListener implements Camera.AutoFocusCallback {

    final CaptureActivity	activity;

    @Override
    public void onAutoFocus(boolean success, Camera camera) {

        if (!activity.captureCancelled.get()) {
            new Handler().postDelayed(
                    new OrientationRunnable(this), 300);	// delay 300ms
        }

        return;
    }

    AutoFocusListener(CaptureActivity activity) {
        super();

        this.activity = activity;
    }
}
