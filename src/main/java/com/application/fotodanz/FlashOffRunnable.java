package com.application.fotodanz;

final class FlashOffRunnable implements Runnable {

    final CaptureActivity	activity;

    @Override
    public void run() {

        // Only turns the flash off; any delay comes from whoever posts this runnable.
        activity.setFlash(false);

        return;
    }

    FlashOffRunnable(CaptureActivity activity) {

        this.activity = activity;
    }
}
