package com.application.fotodanz;

final class CaptureStartRunnable implements Runnable {

    final CaptureStartTask	task;

    @Override
    public void run() {

        // Order matters: orientation sampling first, then flash on, then frame capture.
        task.activity.registerSensor();
        task.activity.setFlash(true);
        task.activity.startFrameCapture();

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param task Must be specified.
     */
    CaptureStartRunnable(CaptureStartTask task) {

        this.task = task;
    }
}
