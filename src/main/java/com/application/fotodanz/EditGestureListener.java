/*
 * Turns touch gestures on an edit view into freehand strokes, kept as parallel lists of X points,
 * Y points and paths. A down gesture starts a new path at the first point. Scrolling appends
 * points once the finger has moved more than 4 units in unscaled space, while fewer than 6 strokes
 * exist. A double tap deletes every stroke under the finger, or the newest stroke when none is
 * hit. A long press clears all strokes and notifies the view's listener through its handler. Touch
 * positions are divided by the view scale and kept inside the drawing area before being stored
 * relative to its offset.
 */
package com.application.fotodanz;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class EditGestureListener extends GestureDetector.SimpleOnGestureListener
{
	final EditView editView;

	EditGestureListener (EditView view)
	{
		super ();
		editView = view;
	}

	@Override
	public final boolean onDoubleTap (MotionEvent e)
	{
		boolean noStrokeHit = true;
		int x = (int)(e.getX () / editView.scale);
		int y = (int)(e.getY () / editView.scale);
		RectF rectf = new RectF ();
		Region region = new Region ();
		// Walks from the newest stroke down, so removing a stroke never shifts an index still to be
		// visited.
		int index = -1 + editView.strokeCount;

		while (index >= 0)
		{
			Path path = editView.strokePaths.get (index);
			path.computeBounds (rectf, true);
			// Setting the region from the path, clipped to its bounding box, makes the hit test
			// cover the area the path encloses rather than only its outline.
			region.setPath (path, new Region ((int)rectf.left, (int)rectf.top, (int)rectf.right, (int)rectf.bottom));

			if (region.contains (x, y))
			{
				noStrokeHit = false;
				editView.xPointLists.remove (index);
				editView.yPointLists.remove (index);
				editView.strokePaths.remove (index);
				// Every stroke that contains the point is removed, so overlapping strokes are
				// deleted together.
				editView.strokeCount = -1 + editView.strokeCount;
			}
			index--;
		}

		// No stroke was hit: remove the most recent one
		if (noStrokeHit && editView.strokeCount > 0)
		{
			// For example, with three strokes and none hit, strokeCount becomes 2 and entry 2, the
			// newest, is removed from all three lists.
			editView.strokeCount = -1 + editView.strokeCount;
			editView.xPointLists.remove (editView.strokeCount);
			editView.yPointLists.remove (editView.strokeCount);
			editView.strokePaths.remove (editView.strokeCount);
		}
		editView.invalidate ();
		return true;
	}

	@Override
	public final boolean onDown (MotionEvent e)
	{
		int minX = 1 + editView.offsetX;
		int maxX = -1 + editView.drawRight;
		int minY = 1 + editView.offsetY;
		int maxY = -1 + editView.drawBottom;
		// clamp is given minX and maxX - 1 as its bounds; the screen position is first divided by
		// scale and cast to short.
		int x = (short)EditView.clamp (minX, (short)(int)(e.getX () / editView.scale), maxX - 1);
		int y = (short)EditView.clamp (minY, (short)(int)(e.getY () / editView.scale), maxY - 1);
		int width = editView.drawRight - editView.offsetX;
		int height = editView.drawBottom - editView.offsetY;

		// Points within the margin of an edge snap to that edge so a stroke can reach the border.
		// With offsetX 0, drawRight 100 and marginX 5, x = 3 becomes 1 and x = 97 becomes 99.
		if (x >= editView.marginX)
		{
			if (x > width - editView.marginX)
				x = maxX;
		}
		else
		{
			x = minX;
		}

		if (y >= editView.marginY)
		{
			if (y > height - editView.marginY)
				y = maxY;
		}
		else
		{
			y = minY;
		}
		// The first point goes to slot 0 and the path starts there; both are stored relative to
		// the drawing offset.
		editView.pointXs[0] = (short)(x - editView.offsetX);
		editView.pointYs[0] = (short)(y - editView.offsetY);
		editView.currentPath = new Path ();
		editView.currentPath.moveTo (x - editView.offsetX, y - editView.offsetY);
		return true;
	}

	@Override
	public final void onLongPress (MotionEvent e)
	{
		editView.clearStrokes ();
		if (editView.listener != null)
			editView.handler.post (new LongPressRunnable (this));
		super.onLongPress (e);
	}

	@Override
	public final boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// The threshold adds this event's distance to the pending distance and divides by scale.
		// For example, at scale 2 a move of 6,0 gives 3, which is under 4 and is accumulated; a
		// following move of 4,0 gives 5 and records a point.
		if (editView.strokeCount < 6)
			if (Math.sqrt (Math.pow ((distanceX + editView.pendingScrollX) / editView.scale, 2D) + Math.pow ((distanceY + editView.pendingScrollY) / editView.scale, 2D)) > 4D)
			{
				int minX = 1 + editView.offsetX;
				int maxX = -1 + editView.drawRight;
				int minY = 1 + editView.offsetY;
				int maxY = -1 + editView.drawBottom;
				int x = (short)EditView.clamp (minX, (short)(int)(e2.getX () / editView.scale), maxX - 1);
				int y = (short)EditView.clamp (minY, (short)(int)(e2.getY () / editView.scale), maxY - 1);
				int width = editView.drawRight - editView.offsetX;
				int height = editView.drawBottom - editView.offsetY;

				if (x >= editView.marginX)
				{
					if (x > width - editView.marginX)
						x = maxX;
				}
				else
				{
					x = minX;
				}

				if (y >= editView.marginY)
				{
					if (y > height - editView.marginY)
						y = maxY;
				}
				else
				{
					y = minY;
				}
				// pointCount is the next free slot in the point arrays; the path receives the same
				// offset-relative point.
				editView.pointXs[editView.pointCount] = (short)(x - editView.offsetX);
				editView.pointYs[editView.pointCount] = (short)(y - editView.offsetY);
				editView.currentPath.lineTo (x - editView.offsetX, y - editView.offsetY);
				editView.pointCount = 1 + editView.pointCount;
				editView.invalidate ();
				// The pending distance is cleared once a point is recorded, so the next threshold
				// starts from zero.
				editView.pendingScrollX = 0.0F;
				editView.pendingScrollY = 0.0F;
			}
			else
			{
				// Accumulate small movements until they are large enough to record
				editView.pendingScrollX = distanceX + editView.pendingScrollX;
				editView.pendingScrollY = distanceY + editView.pendingScrollY;
			}
		return true;
	}
}
