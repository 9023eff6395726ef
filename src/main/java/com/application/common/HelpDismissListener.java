/*
 * Tap handler for the help popup. It hands the optional callback to the popup's handler, then
 * dismisses the popup.
 */
package com.application.common;

import android.view.View;

final class HelpDismissListener implements View.OnClickListener
{
	final HelpPopup owner;
	
	HelpDismissListener(HelpPopup popup)
	{
		owner = popup;
	}
	
	@Override
	public void onClick(View v)
	{
		if(owner.listener != null && owner.handler != null)
		{
			owner.handler.post(new HelpDismissRunnable(this));
		}
		owner.popup.dismiss();
	}
}
