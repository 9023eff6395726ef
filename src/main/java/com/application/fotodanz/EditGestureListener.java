package com.application.fotodanz;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns gestures into EditView strokes. Double tap deletes strokes, press and scroll build a
 * stroke in coordinates divided by scale, and long press clears everything.
 */
final class EditGestureListener extends GestureDetector.SimpleOnGestureListener
{
	final EditView editView;

	EditGestureListener (EditView editView2)
	{
		super ();
		editView = editView2;
	}

	@Override
	public final boolean onDoubleTap (MotionEvent e)
	{
		boolean flag = true;
		// Dividing by scale puts the tap in the same unscaled space the stroke paths were built
		// in.
		int i = (int)(e.getX () / editView.scale);
		int j = (int)(e.getY () / editView.scale);
		RectF rectf = new RectF ();
		Region region = new Region ();
		// Walks from the newest stroke down, so removing index k never shifts an index still to be
		// visited.
		int k = -1 + editView.strokeCount;

		while (k >= 0)
		{
			Path path = editView.strokePaths.get (k);
			path.computeBounds (rectf, true);
			// The clip is the path's bounding box, so the region covers the path's filled area.
			region.setPath (path, new Region ((int)rectf.left, (int)rectf.top, (int)rectf.right, (int)rectf.bottom));

			if (region.contains (i, j))
			{
				// Every stroke under the point is removed, not only the topmost one.
				flag = false;
				editView.xPointLists.remove (k);
				editView.yPointLists.remove (k);
				editView.strokePaths.remove (k);
				editView.strokeCount = -1 + editView.strokeCount;
			}
			k--;
		}

		// No stroke was hit: remove the most recent one
		if (flag && editView.strokeCount > 0)
		{
			// Decrementing first makes strokeCount the last index. With 3 strokes, index 2 is
			// removed.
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
		int i = 1 + editView.offsetX;
		int j = -1 + editView.drawRight;
		int k = 1 + editView.offsetY;
		int l = -1 + editView.drawBottom;
		// x is bounded using offsetX+1 and drawRight-2.
		int i1 = (short)EditView.clamp (i, (short)(int)(e.getX () / editView.scale), j - 1);
		int j1 = (short)EditView.clamp (k, (short)(int)(e.getY () / editView.scale), l - 1);
		int k1 = editView.drawRight - editView.offsetX;
		int l1 = editView.drawBottom - editView.offsetY;

		// An x below marginX snaps to offsetX+1. One above the width minus marginX snaps to
		// drawRight-1.
		if (i1 >= editView.marginX)
		{
			if (i1 > k1 - editView.marginX)
				i1 = j;
		}
		else
		{
			i1 = i;
		}

		if (j1 >= editView.marginY)
		{
			if (j1 > l1 - editView.marginY)
				j1 = l;
		}
		else
		{
			j1 = k;
		}
		// Slot 0 always holds the stroke's start point, stored relative to the offsets as shorts.
		editView.pointXs[0] = (short)(i1 - editView.offsetX);
		editView.pointYs[0] = (short)(j1 - editView.offsetY);
		editView.currentPath = null;
		editView.currentPath = new Path ();
		editView.currentPath.moveTo (i1 - editView.offsetX, j1 - editView.offsetY);
		return true;
	}

	@Override
	public final void onLongPress (MotionEvent e)
	{
		// Strokes are cleared first. onPrimary is posted, so it runs after this callback returns.
		editView.clearStrokes ();
		if (editView.listener != null)
			editView.handler.post (new LongPressRunnable (this));
		super.onLongPress (e);
	}

	@Override
	public final boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// Scrolling adds nothing once six strokes exist. A point is recorded only when the
		// accumulated movement divided by scale exceeds 4; at scale 2 that means more than 8
		// pixels.
		if (editView.strokeCount < 6)
			if (Math.sqrt (Math.pow ((distanceX + editView.originX) / editView.scale, 2D) + Math.pow ((distanceY + editView.originY) / editView.scale, 2D)) > 4D)
			{
				int i = 1 + editView.offsetX;
				int j = -1 + editView.drawRight;
				int k = 1 + editView.offsetY;
				int l = -1 + editView.drawBottom;
				int i1 = (short)EditView.clamp (i, (short)(int)(e2.getX () / editView.scale), j - 1);
				int j1 = (short)EditView.clamp (k, (short)(int)(e2.getY () / editView.scale), l - 1);
				int k1 = editView.drawRight - editView.offsetX;
				int l1 = editView.drawBottom - editView.offsetY;

				if (i1 >= editView.marginX)
				{
					if (i1 > k1 - editView.marginX)
						i1 = j;
				}
				else
				{
					i1 = i;
				}

				if (j1 >= editView.marginY)
				{
					if (j1 > l1 - editView.marginY)
						j1 = l;
				}
				else
				{
					j1 = k;
				}
				// pointCount is the next free slot and grows by one per recorded point.
				editView.pointXs[editView.pointCount] = (short)(i1 - editView.offsetX);
				editView.pointYs[editView.pointCount] = (short)(j1 - editView.offsetY);
				editView.currentPath.lineTo (i1 - editView.offsetX, j1 - editView.offsetY);
				editView.pointCount = 1 + editView.pointCount;
				editView.invalidate ();
				// The accumulator restarts after each recorded point.
				editView.originX = 0.0F;
				editView.originY = 0.0F;
			}
			else
			{
				// Accumulate small movements until they are large enough to record
				editView.originX = distanceX + editView.originX;
				editView.originY = distanceY + editView.originY;
			}
		return true;
	}
}
