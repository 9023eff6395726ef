/*
 * Switches the playback loop mode according to the toggle button's state: 0 is forward, 1 is yoyo
 * and 2 is backward. Each case swaps the button image. Only when the mode actually changes does it
 * show a toast and store the new mode. The player is then reset and given the mode, and the
 * current file is reloaded unless a filter preview is showing.
 */
package com.application.fotodanz;

import android.util.Log;
import android.view.View;

import com.application.common.AppConfig;
import com.application.common.PlaybackMode;

final class LoopModeClickListener implements View.OnClickListener
{
	final PreviewActivity activity;
	
	LoopModeClickListener(PreviewActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick (View view)
    {
		int state = activity.loopToggleButton.getState();

		try
		{
			switch(state)
			{
				case 0:
					activity.loopToggleButton.setImageResource(R.drawable.fwd_btn_dn);
					if(activity.playbackMode != PlaybackMode.MODE_FORWARD)
					{
						activity.toast.setText("Forward Looping is ON");
						activity.toast.show();
						activity.playbackMode = PlaybackMode.MODE_FORWARD;
						Log.e("ButtonState", "0");
					}
					break;
				case 1:
					activity.loopToggleButton.setImageResource(R.drawable.yo_btn_dn);
					if(activity.playbackMode != PlaybackMode.MODE_YOYO)
					{
						activity.toast.setText("Yo-Yo Looping is ON");
						activity.toast.show();
						activity.playbackMode = PlaybackMode.MODE_YOYO;
						Log.e("ButtonState", "1");
					}
					break;
				case 2:
					activity.loopToggleButton.setImageResource(R.drawable.rev_btn_dn);
					if(activity.playbackMode != PlaybackMode.MODE_BACKWARD)
					{
						activity.toast.setText("Reverse Looping is ON");
						activity.toast.show();
						activity.playbackMode = PlaybackMode.MODE_BACKWARD;
						Log.e("ButtonState", "2");
					}
					break;
			}
			// This runs after every click, including a state outside 0 to 2, which leaves the mode
			// as it was.
			activity.animationPlayer.reset();
			activity.animationPlayer.setMode(activity.playbackMode);
			if(!activity.playing)
				activity.animationPlayer.load(AppConfig.tempDir + activity.fileName);
		}
		catch(Exception e)
		{
			e.getStackTrace();
		}
    }
}
