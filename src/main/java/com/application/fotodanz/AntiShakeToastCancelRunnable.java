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

    AntiShakeToastCancelRunnable(Toast toast) {

        this.toast = toast;
    }
}
