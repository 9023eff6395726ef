/*
 * Supplies one AnimationPageFragment per shared file name. When a page leaves the pager, it
 * destroys and detaches the AnimationPlayer registered for that position in
 * AlbumActivity.playerByPosition.
 */
package com.application.fotodanz;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.application.widgets.AnimationPlayer;

public final class AlbumPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
	public AlbumPagerAdapter(android.support.v4.app.FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	public final Fragment getItem(int position) {
		return AnimationPageFragment.newInstance(position);
	}

	public final void destroyItem(ViewGroup container, int position,
			Object object) {
		AnimationPlayer animationPlayer = AlbumActivity.playerByPosition.get(position);
		
		if (animationPlayer != null) {
			animationPlayer.destroy();
			container.removeView(animationPlayer);
			// Dropping the entry lets a later onCreateView for this position register a fresh
			// player.
			AlbumActivity.playerByPosition.remove(Integer.valueOf(position));
		}
		
		super.destroyItem(container, position, object);
	}

	public final int getCount() {
		return AlbumActivity.sharedFileNames.size();
	}
}
