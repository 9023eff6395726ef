package com.application.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class DisplayUtils {

	public static void init() {
		// Nothing to prepare: dpToPx reads the density from the context it is given.
	}

	public static int dpToPx(int dp, Context context) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
	}

	// Frees the drawables of a view and of all its children; a null view is ignored
	public static void recycle(View view) {
		if (view == null)
			return;
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
			view.setBackgroundDrawable(null);
		}
		if (view instanceof ImageView) {
			Drawable drawable = ((ImageView) view).getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
				((ImageView) view).setImageDrawable(null);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				recycle(group.getChildAt(i));
		}
	}
}
