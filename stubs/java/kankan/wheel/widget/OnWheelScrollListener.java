// Stand-in for the wheel widget's scrolling listener (kankan.wheel.widget.OnWheelScrollListener):
// lockWheels() when a wheel starts scrolling, onScrollingFinished(wheel) when it settles.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void lockWheels();

	void onScrollingFinished(WheelView wheel);
}
