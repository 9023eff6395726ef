/*
 * Supplies the filter gallery's icons, with one view for each entry in upIcons. The item at the
 * selected filter's gallery position shows the matching downIcons entry instead. Views passed back
 * for reuse are recycled as ImageViews, and new ones wrap their content and adjust their bounds to
 * the image. downIcons needs at least as many entries as upIcons.
 */
package com.application.fotodanz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public final class PreviewGalleryAdapter extends BaseAdapter
{
	final PreviewActivity activity;
	private final Context context;

	public PreviewGalleryAdapter (PreviewActivity previewActivity, Context context)
	{
		super ();
		activity = previewActivity;
		this.context = context;
	}

	@Override
	public final int getCount ()
	{
		return activity.upIcons.length;
	}

	@Override
	public final Object getItem (int i)
	{
		// Returns the gallery's current child view at i, not an icon resource.
		return activity.filterGallery.getChildAt (i);
	}

	@Override
	public final long getItemId (int i)
	{
		// Every position reports the same id, the selected filter index.
		return activity.selectedFilterIndex;
	}

	@Override
	public final View getView (int i, View view, ViewGroup parent)
	{
		ImageView imageView;
		if (view == null)
		{
			imageView = new ImageView (context);
			imageView.setAdjustViewBounds (true);
			imageView.setLayoutParams (new Gallery.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		else
		{
			imageView = (ImageView)view;
		}
		// The highlighted item is toGalleryPosition(selectedFilterIndex), not the index itself.
		if (PreviewActivity.toGalleryPosition (activity.selectedFilterIndex) == i)
			imageView.setImageResource (activity.downIcons[i]);
		else
			imageView.setImageResource (activity.upIcons[i]);
		return imageView;
	}
}
