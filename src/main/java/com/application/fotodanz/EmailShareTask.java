package com.application.fotodanz;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.application.common.AppConfig;

import java.io.File;

/**
 * Sends the current GIF as an e-mail attachment, the scaled copy when ScaleGifTask left one on
 * disk.
 */
final class EmailShareTask implements ShareAction {

    final AlbumActivity	activity;

    @Override
    public void perform() {
        String	gifPathName = AppConfig.rootDir +
                            AlbumActivity.sharedFileNames.get(AlbumActivity.currentIndex);
        if (null != activity.scaledGifPath)
        {
            File	file = new File(activity.scaledGifPath);
            if (file.exists()) {
                gifPathName = activity.scaledGifPath;
            }
        }

        Intent	intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "my fotodanz");
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<br>Captured by fotodanz www.animated-photos.example<br>Get it FREE at Google play " + activity.appLink));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(gifPathName)));

        activity.startActivity(Intent.createChooser(intent, "send fotodanz"));
    }

    /**
     * Disallow instantiation of unbound object
     * 
     * @param activity Must be specified.
     */
    EmailShareTask(AlbumActivity activity) {

        this.activity = activity;
    }
}
