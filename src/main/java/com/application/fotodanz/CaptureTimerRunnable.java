package com.application.fotodanz;

final class CaptureTimerRunnable implements Runnable {

    final CaptureTimerTask	task;

    @Override
    public void run() {

        // Order matters: capture screen first, then flash on, then the countdown screen.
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
    CaptureTimerRunnable(CaptureTimerTask task) {

        this.task = task;
    }
}
