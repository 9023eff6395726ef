/*
 * Custom view that paints translucent crop guides inset from its edges. layoutFrame computes the
 * inset once, from the view size and the edge width that ImageManager supplies. onDraw then draws
 * an optional overlay bitmap, followed by bracket marks at the four corners and short bars with
 * inward nubs at the middle of each side. Nothing is drawn until layoutFrame has produced a
 * non-empty frame, so it must be called after the view has been measured.
 */
package com.application.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.application.callbacks.CropFrameCallback;

/**
 * Draws the guide marks of a crop frame over the view.
 * Touch events are passed on to a scale gesture detector when one is set.
 */
public final class CropFrameView extends View {
	
	private Rect frameRect;
	/**
	 * Inset in pixels of the frame from the left/right edges and the top/bottom edges; both stay
	 * -1 until layoutFrame runs.
	 */
	private int frameLeft = -1, frameTop = -1;
	private Paint framePaint;
	
	private int cornerSize;
	private int sampleSize = 1;
	private float scaleFactor = 1.f;
	
	private Context context;
	private Bitmap overlay=null;
	
    private Handler handler = null;
    private CropFrameCallback frameCallback = null;
    
    private ScaleGestureDetector gestureDetector = null;

	public CropFrameView(Context context, int cornerSize) {
		super(context);
		this.cornerSize = cornerSize;
		this.context = context;
		frameRect = new Rect();
				
		framePaint = new Paint();
		// Alpha 0x60 gives a partly transparent white stroke.
		framePaint.setColor(0x60ffffff);
		framePaint.setStyle( Paint.Style.STROKE );
		framePaint.setStrokeWidth( DisplayUtils.dpToPx(2, this.context) );
		
		handler = new Handler();
	}
	
	/** Identifies the frame edges. */
	public void layoutFrame() {
		// Before the first layout the size is zero, and the ratio math below would divide by it.
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// The frame is computed only once; later calls, even after a size change, only redraw.
		if (frameRect.isEmpty()) {
			int viewWidth = this.getWidth() , viewHeight = this.getHeight();
			int[] frameEdges = new int[2];
			ImageManager.getFrameEdgesWidth(frameEdges);
			int borderX;
			int borderY;
			float proportion;
			// The edge width is taken along the shorter side and scaled to the other side by
			// aspect ratio, then both are scaled by proportion. Example: a 1080x1920 view with an
			// edge of 30 gives borderY 30*1920/1080 = 53 and proportion 1080/(420+60) = 2.25. That
			// makes frameLeft 67 and frameTop 119, so the frame spans 67..1013 across and
			// 119..1801 down.
			if (viewWidth <= viewHeight) {
				borderX = frameEdges[0];
				borderY = borderX * viewHeight / viewWidth;
				proportion = (float)viewWidth / (420 + borderX * 2);
			} else {
				borderY = frameEdges[0];
				borderX = borderY * viewWidth / viewHeight;
				proportion = (float)viewHeight / (560 + borderY * 2);
			}
			
			frameLeft = (int)(borderX * proportion);
			frameTop = (int)(borderY * proportion);
			frameRect.left = frameLeft;
			frameRect.top = frameTop;
			frameRect.right = getWidth() - frameLeft;
			frameRect.bottom = getHeight() - frameTop;
		}
		this.invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// This return also skips the overlay, so a view that was never laid out shows nothing.
		if (frameRect.isEmpty()) {
			return;
		}
		
		if (overlay!=null){
			canvas.drawBitmap(overlay, 0, 0, null);
		}
		
		int width = getWidth(), height = getHeight();
		int w_half = width/2;
		int h_half = height/2;
		
		// Each value is twenty percent of its side. Corner arms use half of it and the edge bars
		// use the full length: a 1080-pixel width gives 108-pixel corner arms and a centre bar
		// from 432 to 648.
		int w_fifth = width*20/100;
		int h_fifth = height*20/100;
		
		int flickNub = DisplayUtils.dpToPx(8, context);
		
		//topleft:
		canvas.drawLine(frameLeft, frameTop, 
				frameLeft + w_fifth/2, frameTop, framePaint);
		canvas.drawLine(frameLeft, frameTop, 
				frameLeft, frameTop + h_fifth/2, framePaint);
		
		//top:
		canvas.drawLine(w_half - w_fifth/2, frameTop, 
				w_half + w_fifth/2, frameTop, framePaint);
		canvas.drawLine(w_half, frameTop, 
				w_half, frameTop + flickNub, framePaint);
		
		//topright:
		canvas.drawLine(width - frameLeft, frameTop, 
				width - frameLeft - w_fifth/2, frameTop, framePaint);
		canvas.drawLine(width - frameLeft, frameTop, 
				width - frameLeft, frameTop + h_fifth/2, framePaint);
		
		//right:
		canvas.drawLine(width - frameLeft, h_half - h_fifth/2, 
				width - frameLeft, h_half + h_fifth/2, framePaint);
		canvas.drawLine(width - frameLeft, h_half, 
				width - frameLeft - flickNub, h_half, framePaint);
		
		//bottomright:
		canvas.drawLine(width - frameLeft, height - frameTop - h_fifth/2, 
				width - frameLeft, height - frameTop, framePaint);
		canvas.drawLine(width - frameLeft, height - frameTop, 
				width - frameLeft - w_fifth/2, height - frameTop, framePaint);
		
		//bottom:
		canvas.drawLine(w_half - w_fifth/2, height - frameTop, 
				w_half + w_fifth/2, height - frameTop, framePaint);
		canvas.drawLine(w_half, height - frameTop - flickNub, 
				w_half, height - frameTop, framePaint);
		
		//bottomleft:
		canvas.drawLine(frameLeft + w_fifth/2, height - frameTop, 
				frameLeft, height - frameTop, framePaint);		
		canvas.drawLine(frameLeft, height - frameTop, 
				frameLeft, height - frameTop - h_fifth/2, framePaint);
		
		//left:
		canvas.drawLine(frameLeft, h_half + h_fifth/2, 
				frameLeft, h_half - h_fifth/2, framePaint);
		canvas.drawLine(frameLeft, h_half, 
				frameLeft + flickNub, h_half, framePaint);
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            // Returning false when no detector is set tells Android that the view does not consume
            // the touch.
            return gestureDetector.onTouchEvent(event);
        } else {
            return false;
        }
    }
}
