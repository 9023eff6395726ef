package com.application.fotodanz;

import android.content.Intent;

import com.application.callbacks.Action;
import com.application.common.HelpPopup;

final class ShareHelpCallback implements Action {
	final AlbumActivity activity;
	
	ShareHelpCallback(AlbumActivity albumActivity) {
		activity = albumActivity;
	}
	public final void perform() {
		if (activity.showHelpOnShare) {
			Intent intent = new Intent();
			intent.setClass(activity, UserRegistrationActivity.class);
			// Registration opens without the register-later choice; request code SHARE_LOWSIZE_REQUEST
			// is passed both as an extra and to startActivityForResult.
			intent.putExtra("ShowRegisterLater", false);
			intent.putExtra("RequestCode", AlbumActivity.SHARE_LOWSIZE_REQUEST);
			activity.startActivityForResult(intent, AlbumActivity.SHARE_LOWSIZE_REQUEST);
		} else {
			HelpPopup helpPopup = new HelpPopup();
			helpPopup.show(activity, R.drawable.help_share_anim_gifs, 0);
		}
	}
}
