package com.application.fotodanz;

final class FlashOffRunnable implements Runnable {

    final CaptureActivity	activity;

    @Override
    public void run() {

        // Only turns the flash off; any delay comes from whoever posts this runnable.
        activity.setFlash(false);

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * @param activity Must be specified.
     */
    FlashOffRunnable(CaptureActivity activity) {

        this.activity = activity;
    }
}
