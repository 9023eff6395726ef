package com.application.fotodanz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.application.callbacks.PairListener;
import com.application.common.FrameMetrics;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows one frame fitted into the view and lets the user draw up to 6 closed strokes on it, the
 * areas that will move. Positions are in unscaled view pixels (view pixels divided by scale);
 * the frame lies in offsetX..drawRight, offsetY..drawBottom. Stroke points are kept relative to
 * the offsets, i.e. in frame pixels.
 */
public class EditView extends View
{
	FrameMetrics image;
	float scale = 1.0F;
	int offsetX;
	int offsetY;
	int drawRight;
	int drawBottom;
	/**
	 * A point this close to an edge of the frame snaps onto it.
	 */
	int marginX;
	int marginY;
	
	ArrayList<Path> strokePaths;
	ArrayList<short[]> xPointLists;
	ArrayList<short[]> yPointLists;
	int strokeCount;
	
	/**
	 * The stroke being drawn: its path (relative to the offsets) and its first pointCount points.
	 */
	Path currentPath;
	short[] pointXs;
	short[] pointYs;
	int pointCount;
	/**
	 * Scroll distance not yet recorded as a point.
	 */
	float pendingScrollX;
	float pendingScrollY;
	
	PairListener listener;
	Handler handler;
	private GestureDetector detector;
	private Paint paint;
	/**
	 * 0 when the last touch went down on the right half of the view, 1 on the left half.
	 */
	private int direction;
	/**
	 * Within a touch, only the listener's long press clears the strokes.
	 */
	private boolean longPressed;
	
	public EditView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(context);
	}
	
	private void setup(Context context)
	{
		strokePaths = new ArrayList<Path>();
		xPointLists = new ArrayList<short[]>();
		yPointLists = new ArrayList<short[]>();
		pointXs = new short[256];
		pointYs = new short[256];
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.YELLOW);
		paint.setStrokeWidth(2.0F);
		handler = new Handler();
		detector = new GestureDetector(context, new EditGestureListener(this));
	}
	
	static int clamp(int lo, int v, int hi)
	{
		if( v < lo )
			return lo;
		if( v > hi )
			return hi;
		return v;
	}
	
	public void setListener(PairListener pairListener)
	{
		listener = pairListener;
	}
	
	/**
	 * Shows the frame's samples; the frame is read again on every draw.
	 */
	public void setImageSource(FrameMetrics frame)
	{
		image = frame;
		updateScale();
		invalidate();
	}
	
	public void releaseImage()
	{
		image = null;
		invalidate();
	}
	
	public void clearStrokes()
	{
		strokePaths.clear();
		xPointLists.clear();
		yPointLists.clear();
		strokeCount = 0;
		longPressed = true;
		invalidate();
	}
	
	public int getStrokeCount()
	{
		return strokeCount;
	}
	
	public ArrayList<short[]> getXPointLists()
	{
		return xPointLists;
	}
	
	public ArrayList<short[]> getYPointLists()
	{
		return yPointLists;
	}
	
	/**
	 * Which way a long press cycles the frames: 0 forward (right half of the view), 1 backward.
	 */
	public int getDirection()
	{
		return direction;
	}
	
	public void release()
	{
		detector = null;
		listener = null;
		handler = null;
		image = null;
		currentPath = null;
		strokePaths.clear();
		xPointLists.clear();
		yPointLists.clear();
		strokeCount = 0;
	}
	
	private void updateScale()
	{
		if( image == null || image.width == 0 || image.height == 0 || getWidth() == 0 || getHeight() == 0 )
			return;
		
		scale = Math.min((float)getWidth() / image.width, (float)getHeight() / image.height);
		offsetX = (int)((getWidth() / scale - image.width) / 2);
		offsetY = (int)((getHeight() / scale - image.height) / 2);
		drawRight = offsetX + image.width;
		drawBottom = offsetY + image.height;
		marginX = image.width / 20;
		marginY = image.height / 20;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updateScale();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if( detector == null )
			return false;
		
		switch( event.getActionMasked() )
		{
			case MotionEvent.ACTION_DOWN:
				// onDown stores the first point in slot 0.
				pointCount = 1;
				pendingScrollX = 0.0F;
				pendingScrollY = 0.0F;
				longPressed = false;
				direction = event.getX() >= getWidth() / 2 ? 0 : 1;
				break;
			case MotionEvent.ACTION_MOVE:
				// one move adds one point at most
				if( pointCount == pointXs.length )
				{
					pointXs = Arrays.copyOf(pointXs, 2 * pointCount);
					pointYs = Arrays.copyOf(pointYs, 2 * pointCount);
				}
				break;
		}
		
		detector.onTouchEvent(event);
		
		switch( event.getActionMasked() )
		{
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if( longPressed )
				{
					// The frames cycled by the long press stop.
					longPressed = false;
					if( listener != null )
						handler.post(new LongPressEndRunnable(this));
				}
				else if( pointCount > 2 && event.getActionMasked() == MotionEvent.ACTION_UP )
				{
					closeStroke();
				}
				currentPath = null;
				invalidate();
				break;
		}
		return true;
	}
	
	/**
	 * Adds the current stroke as a closed polygon, its first point repeated last. Its path is
	 * kept in view coordinates, where a double tap looks for it.
	 */
	private void closeStroke()
	{
		short[] xs = Arrays.copyOf(pointXs, pointCount + 1);
		short[] ys = Arrays.copyOf(pointYs, pointCount + 1);
		xs[pointCount] = pointXs[0];
		ys[pointCount] = pointYs[0];
		xPointLists.add(xs);
		yPointLists.add(ys);
		currentPath.close();
		currentPath.offset(offsetX, offsetY);
		strokePaths.add(currentPath);
		strokeCount++;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if( image == null || image.samples == null )
			return;
		
		canvas.save();
		canvas.scale(scale, scale);
		canvas.drawBitmap(image.samples, 0, image.width, offsetX, offsetY, image.width, image.height, false, null);
		for( Path path : strokePaths )
			canvas.drawPath(path, paint);
		if( currentPath != null )
		{
			canvas.translate(offsetX, offsetY);
			canvas.drawPath(currentPath, paint);
		}
		canvas.restore();
	}
}
