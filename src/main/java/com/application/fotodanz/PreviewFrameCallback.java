/*
 * Runs for each camera preview frame. It shows the overlay on any frame that finds it hidden.
 * While recording, it keeps at most one frame per 65 ms by handing it to a new FrameSaveTask with
 * the next frameCount index.
 */
package com.application.fotodanz;

import android.hardware.Camera;
import android.view.View;

final class PreviewFrameCallback implements Camera.PreviewCallback {

    final CaptureActivity	activity;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        if (activity.overlayView.getVisibility() == View.INVISIBLE) {
            activity.overlayView.setVisibility(View.VISIBLE);
        }

        if (activity.recording.get()) {
            activity.frameTimestamp = System.currentTimeMillis();
            // A frame is kept only when more than 65 ms have passed since the last kept one. For
            // example, frames 40 ms apart give every second frame.
            if ((activity.frameTimestamp - activity.lastTimestamp) > 65L)
            {
                activity.lastTimestamp = activity.frameTimestamp;
                new FrameSaveTask(activity, activity.frameCount, data).execute();
                activity.frameCount++;
            }
        }

        // Runs for every frame, recording or not, returning frameBuffer to the camera's queue of
        // callback buffers.
        activity.camera.addCallbackBuffer(activity.frameBuffer);

        return;
    }

    PreviewFrameCallback(CaptureActivity activity) {

        this.activity = activity;
    }
}
