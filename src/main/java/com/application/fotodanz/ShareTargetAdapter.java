/*
 * Lists share targets, each a ResolveInfo, as chooser rows showing the app's label and icon, both
 * loaded through the package manager passed in.
 */
package com.application.fotodanz;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

final class ShareTargetAdapter extends ArrayAdapter {
	final AlbumActivity activity;
	private PackageManager packageManager = null;

	ShareTargetAdapter(AlbumActivity albumActivity, 
			PackageManager packageManager, List list) {
		super(albumActivity, R.layout.chooser_row, list);
		activity = albumActivity;
		this.packageManager = packageManager;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		// Only a null convertView is inflated; a recycled row gets its label and icon replaced
		// below.
		if (convertView == null) {
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			convertView = layoutInflater.inflate(R.layout.chooser_row, parent,
					false);
		}
		TextView targetName = (TextView) convertView
				.findViewById(R.id.label);
		// Every item must be a ResolveInfo, or the cast throws. Label and icon are loaded afresh
		// on each call, since nothing is cached here.
		targetName.setText(((ResolveInfo) getItem(position))
				.loadLabel(packageManager));
		ImageView targetIcon = (ImageView) convertView
				.findViewById(R.id.icon);
		targetIcon.setImageDrawable(((ResolveInfo) getItem(position))
				.loadIcon(packageManager));
		
		return convertView;
	}
}
