package com.application.fotodanz;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

    final EditActivity	activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button ends edit mode; which button was pressed is ignored.
        activity.exitEditing();

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    DialogClickListener(EditActivity activity) {

        this.activity = activity;
    }
}
