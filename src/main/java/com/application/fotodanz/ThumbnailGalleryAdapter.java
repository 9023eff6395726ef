/*
 * Builds the album's thumbnail strip: one ImageView per shared file name, decoded from
 * AppConfig.rootDir. Each thumbnail gets densityScale pixels of padding on every side, and a
 * background that sets the one at AlbumActivity.currentIndex apart from the rest. getItem returns
 * the gallery's child view at that index, and getItemId returns the current index for every
 * position.
 */
package com.application.fotodanz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.application.common.AppConfig;

public final class ThumbnailGalleryAdapter extends BaseAdapter {
	final AlbumActivity activity;
	Context context;

	public ThumbnailGalleryAdapter(AlbumActivity albumActivity, Context context) {
		activity = albumActivity;
		this.context = context;
	}

	public final int getCount() {
		return AlbumActivity.sharedFileNames.size();
	}

	public final Object getItem(int i) {
		return activity.gallery.getChildAt(i);
	}

	public final long getItemId(int i) {
		return AlbumActivity.currentIndex;
	}
	 public final View getView(int i, View view, ViewGroup parent) {
		 // A new ImageView is made on every call; the view passed in is never reused.
		 ImageView imageView = new ImageView(context);
		 
		 try {
			 Bitmap bitmap = BitmapFactory.decodeFile(AppConfig.rootDir + AlbumActivity.sharedFileNames.get(i));
		     
			 // decodeFile returns null for a missing or undecodable file, which is then shown as
			 // the corrupted-animation image.
			 if (bitmap == null) {
		    	 bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.corrupted_animation);
		     } 

		     imageView.setImageBitmap(bitmap);
		     imageView.setAdjustViewBounds(true);

		     Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		     imageView.setLayoutParams(layoutParams);
	            
		     int densityScale = activity.densityScale;
		     imageView.setPadding(densityScale, densityScale, densityScale, densityScale);
		     
		     if (i != AlbumActivity.currentIndex) {
		    	 imageView.setBackgroundColor(0x90FFFFFF);
		     } else {
		    	 imageView.setBackgroundColor(0xFF80FF80);
		     }
	     } catch (Exception e1) {
	    	 // An exception skips the remaining setup and returns the bare ImageView.
	    	 Log.e("Album", "Error reading thumbnail");
	     }
		 
	     return imageView;
	 }

}
