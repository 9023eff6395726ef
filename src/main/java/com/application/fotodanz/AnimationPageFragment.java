/*
 * Implements one pager page holding an AnimationPlayer. newInstance stores the position under
 * "index", and onCreate reads it back into pageIndex. onCreateView inflates the page and registers
 * its player in AlbumActivity.playerByPosition, sized to the container's measured size. The page
 * at AlbumActivity.currentIndex also publishes its player as AlbumActivity.currentPlayer.
 */
package com.application.fotodanz;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.application.widgets.AnimationPlayer;

public final class AnimationPageFragment extends Fragment {
	int pageIndex;

	public AnimationPageFragment() {
		// -1 until onCreate runs; it sets it from the "index" argument, or to 0 when getArguments() returns
		// null.
		pageIndex = -1;
	}
	
	public static AnimationPageFragment newInstance(int index) {
		AnimationPageFragment animationPageFragment = new AnimationPageFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		animationPageFragment.setArguments(bundle);
		
		return animationPageFragment;
	}

	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(R.layout.page_animation_player, container, false);
		
		// A position already in the map keeps its earlier player; the newly inflated view's player
		// is then neither resized nor registered.
		if (!AlbumActivity.playerByPosition.containsKey(pageIndex)) {
			AnimationPlayer animationPlayer = (AnimationPlayer) contentView.findViewById(R.id.Album_AnimationPlayer);
			// These are the sizes from the container's last measure pass; before any measure pass
			// both are 0.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(container.getMeasuredWidth(), container.getMeasuredHeight());
			animationPlayer.setLayoutParams(layoutParams);
			AlbumActivity.playerByPosition.put(pageIndex, animationPlayer);

			if (AlbumActivity.currentIndex == pageIndex) {
				AlbumActivity.currentPlayer = animationPlayer;
			}	
		}
		
		return contentView;
	}

	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageIndex = getArguments() != null ? getArguments().getInt("index") : 0;
	}
}
