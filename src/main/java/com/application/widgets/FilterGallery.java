/*
 * A Gallery with the same one-time layout callback as AnimationGallery, plus touch filtering. A
 * finger lift that ends a tap on position 0 or 6 is consumed and never reaches Gallery. onScroll
 * sets scrolled, and the next ACTION_UP clears it and passes that lift on normally.
 */
package com.application.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.application.callbacks.Refresher;

public class FilterGallery extends Gallery{
	
	/**
	 * True from the first onScroll until the next finger lift.
	 */
	private boolean scrolled = false;
	
	private boolean laidOut;
	private Refresher layoutListener;
	
	public FilterGallery(final Context context){
		super(context);
		if(!isInEditMode())
			init();
	}
	
	public FilterGallery(final Context context, final AttributeSet attrs){
		super(context, attrs);
		if(!isInEditMode())
			init();
	}
	
	public FilterGallery(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
		if(!isInEditMode())
			init();
	}
	
	public final void setLayoutListener(final Refresher listener){
		layoutListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){

	    super.onLayout(changed, l, t, r, b);
	    // The callback fires only once, on the first changed layout.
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
	
	@Override  
	public boolean onScroll(final MotionEvent  e1, final MotionEvent e2, final float distanceX, final float distanceY){
		
		scrolled = true;
		return super.onScroll(e1, e2, distanceX, distanceY);
    }
	
	@Override
	public boolean onTouchEvent(final MotionEvent e){
		
		switch(e.getAction()){
          case MotionEvent.ACTION_UP:
        	  if(!scrolled){
	        	  int x = (int)e.getX();
	              int y = (int)e.getY();
	              
	              // taps on the first and the last position are swallowed
	              final int pos = pointToPosition(x,y);
	              // A tap outside any item gives INVALID_POSITION and is handled normally.
	              // Returning true marks the event as consumed.
	              if(pos != 0 && pos != 6)
	            	  return super.onTouchEvent(e);
	              else
			          return true;      
        	  }
	          else
	        	  scrolled = false;  
          default:
        	  break;
		}
		return super.onTouchEvent(e);
	}

}
