// Stand-in for the wheel widget's view (kankan.wheel.widget.WheelView):
// a small working wheel that shows the adapter's current item. A vertical drag moves the selection
// one item per item height (dragging up goes to the next item), a fling moves it at least one item;
// listeners hear lockWheels() when the scroll starts and onScrollingFinished(wheel) when it settles
// at the touch's end.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends FrameLayout {

	private final List<OnWheelScrollListener> listeners = new ArrayList<OnWheelScrollListener>();
	private final int touchSlop;
	private final int minFlingVelocity;
	private AbstractWheelTextAdapter adapter;
	private int current = 0;

	private VelocityTracker velocityTracker;
	private float downY;
	private boolean scrolling = false;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
	}

	/** Shows the adapter's view of the current item again. */
	public void invalidateWheel() {
		removeAllViews();
		if (adapter != null) {
			addView(adapter.getItem(current, null, this));
		}
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		this.adapter = adapter;
		current = 0;
		invalidateWheel();
	}

	/** Selects the item; an index outside the adapter's items is ignored. */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= adapter.getItemsCount()) {
			return;
		}
		current = index;
		invalidateWheel();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		listeners.add(listener);
	}

	/** The index of the current item. */
	public int getCurrentItem() {
		return current;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			scrolling = false;
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float dy = event.getY() - downY;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			startScrolling(dy);
			break;
		case MotionEvent.ACTION_UP:
			startScrolling(dy);
			if (scrolling) {
				velocityTracker.computeCurrentVelocity(1000);
				settle(dy, velocityTracker.getYVelocity());
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (scrolling) {
				settle(0, 0);
			}
			endTouch();
			break;
		}
		return true;
	}

	private void startScrolling(float dy) {
		if (!scrolling && Math.abs(dy) > touchSlop) {
			scrolling = true;
			for (OnWheelScrollListener listener : listeners) {
				listener.lockWheels();
			}
		}
	}

	// Moves by one item per item height dragged (up is forward); a fling moves at least one item.
	private void settle(float dy, float velocityY) {
		int steps = Math.round(-dy / getChildAt(0).getHeight());
		if (steps == 0 && Math.abs(velocityY) >= minFlingVelocity) {
			steps = velocityY < 0 ? 1 : -1;
		}
		int index = Math.max(0, Math.min(adapter.getItemsCount() - 1, current + steps));
		if (index != current) {
			current = index;
			invalidateWheel();
		}
		for (OnWheelScrollListener listener : listeners) {
			listener.onScrollingFinished(this);
		}
	}

	private void endTouch() {
		scrolling = false;
		velocityTracker.recycle();
		velocityTracker = null;
	}
}
