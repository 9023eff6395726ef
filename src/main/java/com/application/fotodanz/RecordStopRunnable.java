package com.application.fotodanz;

final class RecordStopRunnable implements Runnable {

    final RecordStopTask	task;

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
    RecordStopRunnable(RecordStopTask task) {

        this.task = task;
    }
}
