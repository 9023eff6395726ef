package com.application.fotodanz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class ModeWheelAdapter extends kankan.wheel.widget.a.b
{
	final PreviewActivity activity;

	protected ModeWheelAdapter (PreviewActivity previewActivity, Context context)
	{
		super (context, R.layout.adapter_filter_mode, R.layout.adapter_filter_mode_tablet, previewActivity.isTablet);
		activity = previewActivity;
		b (R.id.Mode_Txt_ItemText);
	}

	@Override
	public final int a ()
	{
		// Follows filterModeNames, and the label getter indexes the same array.
		return activity.filterModeNames.length;
	}

	@Override
	public final View a (int i, View view, ViewGroup viewgroup)
	{
		// Mode items keep the base view with no icon.
		return super.a (i, view, viewgroup);
	}

	@Override
	protected final CharSequence a (int i)
	{
		return activity.filterModeNames[i];
	}
}
