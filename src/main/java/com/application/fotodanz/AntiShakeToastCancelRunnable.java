package com.application.fotodanz;

import android.widget.Toast;

final class AntiShakeToastCancelRunnable implements Runnable {

    private final Toast			toast;

    @Override
    public void run() {

        // Cancels the motion warning toast when run, ending it at the posting delay.
        toast.cancel();

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param toast Must be specified.
     */
    AntiShakeToastCancelRunnable(Toast toast) {

        this.toast = toast;
    }
}
