package com.application.fotodanz;

final class DelayedTickRunnable implements Runnable {

    final DelayedTickTask	task;

    @Override
    public void run() {

        // Runs on the handler's thread and only toggles the record button.
        task.activity.recordButton.toggle();

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param task Must be specified.
     */
    DelayedTickRunnable(DelayedTickTask task) {

        this.task = task;
    }
}
