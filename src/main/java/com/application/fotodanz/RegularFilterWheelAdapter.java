/*
 * Backs the regular filter wheel with one item for each entry of the activity's
 * regularFilterNames. Each item is labelled with that name and carries the icon from
 * regularFilterIcons at the same index. The activity's fields are read anew on every call, not
 * copied. getItem takes the item the base adapter built and adds the icon to it.
 */
package com.application.fotodanz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

final class RegularFilterWheelAdapter extends AbstractWheelTextAdapter
{
	final PreviewActivity activity;

	protected RegularFilterWheelAdapter (PreviewActivity previewActivity, Context context)
	{
		super (context, R.layout.adapter_filter, R.layout.adapter_filter_tablet, previewActivity.isTablet);
		activity = previewActivity;
		// The base adapter puts getItemText's string into this view, so the labels come from
		// regularFilterNames.
		setItemTextResource (R.id.Filter_Txt_ItemText);
	}

	@Override
	public final int getItemsCount ()
	{
		// Follows regularFilterNames. regularFilterIcons must be at least as long, because both
		// are indexed with the same i.
		return activity.regularFilterNames.length;
	}

	@Override
	public final View getItem (int i, View view, ViewGroup parent)
	{
		// The layout must contain Filter_Img_ItemImage.
		View itemView = super.getItem (i, view, parent);
		((ImageView)itemView.findViewById (R.id.Filter_Img_ItemImage)).setImageResource (activity.regularFilterIcons[i]);
		return itemView;
	}

	@Override
	protected final CharSequence getItemText (int i)
	{
		return activity.regularFilterNames[i];
	}
}
