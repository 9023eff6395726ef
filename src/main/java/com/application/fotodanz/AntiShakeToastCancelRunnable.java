package com.application.fotodanz;

import android.widget.Toast;

final class AntiShakeToastCancelRunnable implements Runnable {

    private final Toast			toast;

    final AntiShakeTask	task;

    @Override
    public void run() {

        // Cancels the motion warning toast when run, ending it at the posting delay.
        toast.cancel();
    }

    AntiShakeToastCancelRunnable(AntiShakeTask task, Toast toast) {

        this.task = task;
        this.toast = toast;
    }
}
