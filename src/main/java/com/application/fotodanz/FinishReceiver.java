/*
 * Any broadcast this receiver gets finishes the bound EditActivity; neither the intent's action
 * nor its extras are checked.
 */
package com.application.fotodanz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FinishReceiver extends BroadcastReceiver {

    final EditActivity	activity;

    @Override
    public void onReceive(Context context, Intent intent) {

        activity.finish();

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    FinishReceiver(EditActivity activity) {
        super();

        this.activity = activity;
    }
}
