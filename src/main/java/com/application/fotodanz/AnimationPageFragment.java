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
		// -1 until b(...) runs; b sets it from the "index" argument, or to 0 when c() returns
		// null.
		pageIndex = -1;
	}
	
	public static AnimationPageFragment newInstance(int index) {
		AnimationPageFragment animationPageFragment = new AnimationPageFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		animationPageFragment.a(bundle);
		
		return animationPageFragment;
	}

	public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.a(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(R.layout.page_animation_player, container, false);
		
		// Only the first view made for an index is registered. It takes the container's measured
		// size and becomes currentPlayer if its index is current.
		if (!AlbumActivity.playerByPosition.containsKey(pageIndex)) {
			AnimationPlayer animationPlayer = (AnimationPlayer) contentView.findViewById(R.id.Album_AnimationPlayer);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(container.getMeasuredWidth(), container.getMeasuredHeight());
			animationPlayer.setLayoutParams(layoutParams);
			AlbumActivity.playerByPosition.put(pageIndex, animationPlayer);

			if (AlbumActivity.currentIndex == pageIndex) {
				AlbumActivity.currentPlayer = animationPlayer;
			}	
		}
		
		return contentView;
	}

	public final void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);
		pageIndex = c() != null ? c().getInt("index") : 0;
	}
}
