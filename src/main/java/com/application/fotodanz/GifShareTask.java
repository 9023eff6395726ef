/*
 * Prepares the current album GIF for sharing. onPreExecute sets a sharing message on the
 * activity's progress dialog and, if the dialog was not already up, shows it and stops the current
 * player. doInBackground stores a fresh GUID in shareImageGuid and has a new GIFEncoder write info
 * for that GUID and the file into the temp directory. onPostExecute reloads the same file into the
 * player and dismisses the dialog. Both UI steps do nothing when progressDialog is null.
 */
package com.application.fotodanz;

import android.os.AsyncTask;

import com.application.common.AppConfig;
import com.application.common.GIFEncoder;

import java.util.UUID;

final class GifShareTask extends AsyncTask {

    final AlbumActivity	activity;

    @Override
    protected Object doInBackground(Object... params) {
        // The file comes from the static currentIndex, which onPostExecute reads again to reload
        // the player.
        String		pathName = AppConfig.rootDir +
                                AlbumActivity.sharedFileNames.get(AlbumActivity.currentIndex);
        String		tmpDir = fotodanzApplication.getTempDirPath();
        GIFEncoder	encoder = new GIFEncoder();

        encoder.initEncoder();
        // A new GUID is made on every run; UploadAction later passes it to shareManager.upload.
        activity.shareImageGuid = UUID.randomUUID().toString();
        encoder.writeInfo(activity.shareImageGuid, tmpDir, pathName);

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {

        if (null != activity.progressDialog) {
            String	pathName = AppConfig.rootDir +
                                AlbumActivity.sharedFileNames.get(AlbumActivity.currentIndex);

            if (null != AlbumActivity.currentPlayer) {
                AlbumActivity.currentPlayer.load(pathName);
            }
            activity.progressDialog.dismiss();
        }

        return;
    }

    @Override
    protected void onPreExecute() {

        if (null != activity.progressDialog) {
            activity.progressDialog.setMessage("Preparing to share");
            if (!activity.progressDialog.isShowing()) {
                activity.progressDialog.show();
                if (null != AlbumActivity.currentPlayer) {
                    // The player is stopped only when this call is the one that shows the dialog.
                    AlbumActivity.currentPlayer.stop();
                }
            }
        }

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    GifShareTask(AlbumActivity activity) {

        this.activity = activity;
    }
}
