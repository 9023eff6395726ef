/*
 * When playback ends, stops and resets the activity's media player if it exists, which returns it
 * to the idle state, and clears the audioPlaying flag.
 */
package com.application.fotodanz;

import android.media.MediaPlayer;

final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
	final AlbumActivity activity;

	MediaCompletionListener(AlbumActivity albumActivity) {
		activity = albumActivity;
	}
	public final void onCompletion(MediaPlayer mp) {
		if (activity.mediaPlayer != null) {
			activity.mediaPlayer.stop();
			activity.mediaPlayer.reset();
		}
		
		activity.audioPlaying.set(false);
	}
}
