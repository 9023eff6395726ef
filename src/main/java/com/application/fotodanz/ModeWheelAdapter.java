/*
 * Supplies the filter mode names from the activity to a wheel widget, choosing the phone or tablet
 * item layout from the activity's tablet flag. The item count and texts are read directly from
 * activity.filterModeNames, so that array must be set before the wheel asks for items.
 */
package com.application.fotodanz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

final class ModeWheelAdapter extends AbstractWheelTextAdapter
{
	final PreviewActivity activity;

	protected ModeWheelAdapter (PreviewActivity previewActivity, Context context)
	{
		super (context, R.layout.adapter_filter_mode, R.layout.adapter_filter_mode_tablet, previewActivity.isTablet);
		activity = previewActivity;
		setItemTextResource (R.id.Mode_Txt_ItemText);
	}

	@Override
	public final int getItemsCount ()
	{
		return activity.filterModeNames.length;
	}

	@Override
	public final View getItem (int i, View view, ViewGroup parent)
	{
		return super.getItem (i, view, parent);
	}

	@Override
	protected final CharSequence getItemText (int i)
	{
		return activity.filterModeNames[i];
	}
}
