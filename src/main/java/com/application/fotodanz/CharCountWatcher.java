/*
 * Updates the activity's chars-left counter on every edit, showing smsMaxChars minus the current
 * text length.
 */
package com.application.fotodanz;

import android.text.Editable;
import android.text.TextWatcher;

final class CharCountWatcher implements TextWatcher {
	final AlbumActivity activity;

	CharCountWatcher(AlbumActivity albumActivity) {
		activity = albumActivity;
	}

	public final void afterTextChanged(Editable s) {
		
	}

	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// The count goes negative past the limit; for example, a limit of 140 with 150 characters
		// shows -10.
		int charsLeft = activity.smsMaxChars - s.length();
		activity.charsLeftView.setText(Integer.toString(charsLeft));
	}
}
