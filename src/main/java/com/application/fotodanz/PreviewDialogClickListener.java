/*
 * Stores the effect and mode chosen in the filter options view for the current filter slot, saves
 * those settings and then applies the new filter. The arrays are written before the save call so
 * it sees the new values.
 */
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
		activity.filterEffects[activity.filterEffectId] = activity.filterOptionsView.getEffectIndex();
		activity.filterModes[activity.filterEffectId] = activity.filterOptionsView.getModeIndex();
		
		PreviewActivity.saveFilterSettings(activity, activity.filterEffectId);
		PreviewActivity.applyNewFilter(activity);
	}
}
