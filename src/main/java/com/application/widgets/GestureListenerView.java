/*
 * A View that feeds every touch event to a GestureDetector wired to a TouchGestureListener holding
 * this view, which can reach the package-visible handler, gestureListener and enabled fields.
 * enabled starts false, and enable and disable flip it. release nulls all four fields. After that,
 * onTouchEvent returns false and enable and disable do nothing.
 */
package com.application.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public class GestureListenerView extends View{
	
	Handler handler;
	GestureDetector.SimpleOnGestureListener gestureListener;
	private GestureDetector detector;
	AtomicBoolean enabled;
	
	public GestureListenerView(final Context context){
		super(context);
		setup(context);
	}

	public GestureListenerView(final Context context, final AttributeSet attrs){
		super(context, attrs);
		setup(context);
	}
	
	public GestureListenerView(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
		setup(context);
	}
	
	private void setup(final Context context){
		
		handler = null;
		gestureListener = null;
        // The gesture callbacks go to a TouchGestureListener that receives this view.
        detector = new GestureDetector(context, new TouchGestureListener(this));
        enabled = new AtomicBoolean(false);
	}
	
	public final void release(){
		
		handler = null;
		detector = null;
		enabled = null;
		gestureListener = null;
	}
	
	public final void setGestureListener(final GestureDetector.SimpleOnGestureListener listener){
		gestureListener = listener;
		// Handler() binds to the calling thread's Looper, so this must run on a thread that has
		// one.
		handler = new Handler();
	}
	
	public final void enable(){
		// enabled is null after release, and then this call does nothing.
		if(enabled != null)
		   enabled.set(true);
	}
	
	public final void disable(){
		if(enabled != null)
		   enabled.set(false);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e){
		// After release there is no detector, and events are reported as not handled.
		if(detector != null)
			return detector.onTouchEvent(e);
		else
			return false;
	}

}
