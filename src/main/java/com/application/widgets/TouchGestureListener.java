package com.application.widgets;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The GestureDetector listener of a GestureListenerView. While the view is enabled, a long press
 * is handed to the view's gestureListener on the view's handler.
 */
final class TouchGestureListener extends GestureDetector.SimpleOnGestureListener{
	
	final GestureListenerView view;
	
	TouchGestureListener(final GestureListenerView view){
		super();
		this.view = view;
	}
	
	/**
	 * Returns true so that the detector gets the rest of the gesture and can tell a long press.
	 */
	@Override
	public boolean onDown(final MotionEvent e){
		return true;
	}
	
	@Override
	public void onLongPress(final MotionEvent e){
		
		if(view.gestureListener == null || !view.enabled.get())
			return;
		
		final GestureDetector.SimpleOnGestureListener listener = view.gestureListener;
		view.handler.post(new Runnable(){
			@Override
			public void run(){
				listener.onLongPress(e);
			}
		});
	}
}
