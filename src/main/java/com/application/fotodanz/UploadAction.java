/*
 * Uploads the current album GIF through activity.shareManager, tagged with shareImageGuid and
 * imageTitle. A WAV of the same base name from the audio directory is sent along when one exists.
 * A scaled copy at scaledGifPath replaces the original whenever that file exists.
 */
package com.application.fotodanz;

import com.application.common.AppConfig;

import java.io.File;

final class UploadAction implements ShareAction {

    final AlbumActivity	activity;
    /*(non-Javadoc)
     * @see com.application.fotodanz.ShareAction#perform()
     */
    @Override
    public void perform() {
        String	folderFileName = AlbumActivity.sharedFileNames.get(AlbumActivity.currentIndex);
        // split takes a regex, so the dot is escaped. The audio name is the text before the first
        // dot plus .wav: "party.gif" gives "party.wav" and "a.b.gif" gives "a.wav".
        String[]	eventFileNames = folderFileName.split("\\.");
        String	audioFileName = eventFileNames[0] + ".wav";

        File audioFile = new File(AppConfig.audioDir, audioFileName);
        if (!audioFile.exists()) {
            // When the audio file is missing, null is passed as the audio argument.
            audioFileName = null;
        }

        String	gifPathName = AppConfig.rootDir + folderFileName;
        if (null != activity.scaledGifPath)
        {
            File	file = new File(activity.scaledGifPath);
            if (file.exists()) {
                gifPathName = activity.scaledGifPath;
            }
        }

        try {
            activity.shareManager.upload(activity.shareImageGuid,
                    activity.imageTitle, gifPathName,
                    audioFileName == null ? null : AppConfig.audioDir + audioFileName);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            AlbumActivity.showShareLimitError(activity);
        }
    }
    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    UploadAction(AlbumActivity activity) {

        this.activity = activity;
    }

}
