/*
 * When playback ends, flips the playback button back and clears playing. The flag check keeps a
 * completion that arrives after playback was already stopped from toggling the button a second
 * time.
 */
package com.application.fotodanz;

import android.media.MediaPlayer;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    final AudioActivity	activity;

    @Override
    public void onCompletion(MediaPlayer mp) {

        if (activity.playing.get()) {
            activity.playbackButton.toggle();
            activity.playing.set(false);
        }

        return;
    }

    /**
     * Disallow instantiation of unbound object
     * @param activity Must be specified.
     */
    PlaybackCompletionListener(AudioActivity activity) {

        this.activity = activity;
    }
}
