/*
 * Converts one captured preview frame from YUV to ARGB into ImageManager slot index on a
 * background thread, then increments savedFrames on the main thread. The slot index is fixed at
 * creation, so frames land in capture order even if tasks finish out of order.
 */
package com.application.fotodanz;

import android.os.AsyncTask;

import com.application.common.ImageManager;

final class FrameSaveTask extends AsyncTask {

    int	index = 0;
    byte[]	frameData = null;

    final CaptureActivity	activity;

    @Override
    protected Object doInBackground(Object... arg0) {
        // Converts a copy of the frame bytes rather than the passed array itself.
        byte[] bytes = frameData.clone();

        ImageManager.addImageYUVtoARGB(index, bytes,
                activity.previewHeight, activity.previewWidth);

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {

        activity.savedFrames++;

        super.onPostExecute(result);
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    FrameSaveTask(CaptureActivity activity, int index, byte[] frameData) {

        this.activity = activity;
        this.frameData = frameData;
        this.index = index;
    }
}
