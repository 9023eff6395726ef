/*
 * A Gallery that calls its Refresher once, on the first layout pass that reports a change. After
 * that, laidOut stays true and later layouts never call it again. In the layout editor init is
 * skipped.
 */
package com.application.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

import com.application.callbacks.Refresher;

public class AnimationGallery extends Gallery{
	
	private boolean laidOut;
	private Refresher layoutListener;
	
	public AnimationGallery(final Context context){
		super(context);
		if(!isInEditMode())
			init();
	}
	
	public AnimationGallery(final Context context, final AttributeSet attrs){
		super(context, attrs);
		if(!isInEditMode())
			init();
	}
	
	public AnimationGallery(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
		if(!isInEditMode())
			init();
	}
	
	public final void setLayoutListener(Refresher listener){
		layoutListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		
		super.onLayout(changed, l, t, r, b);
	    // laidOut is latched even when no listener is set, so a listener attached after the first
	    // layout is never called.
	    if (changed && !laidOut){
	      laidOut = true;
	      if(layoutListener != null)
	        layoutListener.refresh();
	    }
	}
	
	private void init(){
		laidOut = false;
		layoutListener = null;
	}

}
