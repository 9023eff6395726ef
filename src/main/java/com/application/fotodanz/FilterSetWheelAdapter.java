package com.application.fotodanz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

final class FilterSetWheelAdapter extends kankan.wheel.widget.a.b
{
	final PreviewActivity activity;

	protected FilterSetWheelAdapter (PreviewActivity previewActivity, Context context)
	{
		super (context, R.layout.adapter_filter, R.layout.adapter_filter_tablet, previewActivity.isTablet);
		activity = previewActivity;
		b (R.id.Filter_Txt_ItemText);
	}

	@Override
	public final int a ()
	{
		// Follows regularFilterNames. regularFilterIcons must be at least as long, because both
		// are indexed with the same i.
		return activity.regularFilterNames.length;
	}

	@Override
	public final View a (int i, View view, ViewGroup viewgroup)
	{
		// The layout must contain Filter_Img_ItemImage.
		View view1 = super.a (i, view, viewgroup);
		((ImageView)view1.findViewById (R.id.Filter_Img_ItemImage)).setImageResource (activity.regularFilterIcons[i]);
		return view1;
	}

	@Override
	protected final CharSequence a (int i)
	{
		return activity.regularFilterNames[i];
	}
}
