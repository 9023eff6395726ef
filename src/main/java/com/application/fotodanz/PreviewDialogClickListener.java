package com.application.fotodanz;

import android.content.DialogInterface;

final class PreviewDialogClickListener implements DialogInterface.OnClickListener
{
	final PreviewActivity activity;
	
	PreviewDialogClickListener(PreviewActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick (DialogInterface dialog, int which)
	{
		activity.filterEffects[activity.filterEffectId] = activity.filterOptionsView.getEffect();
		activity.filterModes[activity.filterEffectId] = activity.filterOptionsView.getMode();
		
		PreviewActivity.updateFilter(activity, activity.filterEffectId);
		PreviewActivity.onFilterSettingsChanged(activity);
	}
}
