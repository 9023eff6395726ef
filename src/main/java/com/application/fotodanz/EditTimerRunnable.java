package com.application.fotodanz;

final class EditTimerRunnable implements Runnable {

    final EditTimerTask	task;

    @Override
    public void run() {

        // Runs on the handler's thread and steps to the next frame per firing.
        task.activity.showNextFrame();

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param task Must be specified.
     */
    EditTimerRunnable(EditTimerTask task) {

        this.task = task;
    }
}
