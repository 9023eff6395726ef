package com.application.fotodanz;

import android.widget.Toast;

final class ToastCancelRunnable implements Runnable {

    private final Toast			toast;

    @Override
    public void run() {

        // Cancels the toast when run, so it stays up only as long as the posting delay.
        toast.cancel();

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param toast Must be specified.
     */
    ToastCancelRunnable(Toast toast) {

        this.toast = toast;
    }
}
