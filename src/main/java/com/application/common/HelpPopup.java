/*
 * Shows a full-screen help image in a focusable popup window and dismisses it on any tap on the
 * layout. setCallback registers an action that runs after the tap through a handler bound to the
 * thread that called setCallback, and that thread must have a Looper.
 */
package com.application.common;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.application.callbacks.Action;
import com.application.fotodanz.R;

public final class HelpPopup
{
	PopupWindow popup;
	Action listener;
	Handler handler;
	
	private View.OnClickListener dismissListener = new HelpDismissListener(this);
	
	public final void show(Activity act, int imageId, int margin)
	{
		try
		{
			View layout = act.getLayoutInflater().inflate(
					  R.layout.help_toast,
					  (ViewGroup) act.findViewById(R.id.toast_help_layout));
			ImageView image = (ImageView) layout.findViewById(R.id.help_screen);
			image.setImageResource(imageId);
			
			Display display = act.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			
			// Display.getSize exists from API 13; older releases fall back to the deprecated width
			// and height getters.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1)
			{
				display.getSize(size);
			}
			else
			{
				size.x = display.getWidth();
				size.y = display.getHeight();
			}
			
			popup = new PopupWindow(layout, size.x, size.y, true);
			int yOffset = DisplayUtils.dpToPx(margin, act.getBaseContext());
			popup.showAtLocation(layout, Gravity.CENTER, 0, yOffset);
			layout.setOnClickListener(dismissListener);
		}
		catch (Exception e)
		{
			// Failures while inflating or showing the popup are only printed, so show never
			// throws.
			e.printStackTrace();
		}
	}
	
	public final void setCallback(Action action)
	{
		listener = action;
		handler = new Handler();
	}
}
