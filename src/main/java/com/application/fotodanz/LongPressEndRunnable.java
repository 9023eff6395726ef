package com.application.fotodanz;

final class LongPressEndRunnable implements Runnable {

    final EditView	view;

    @Override
    public void run() {

        // Delegates to the view's listener, which must be set before this runs.
        view.listener.onSecondary();

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param view Must be specified.
     */
    LongPressEndRunnable(EditView view) {
        super();

        this.view = view;
    }
}
