// Stand-in for the wheel widget's scrolling listener, under the name the app calls
// (kankan.wheel.widget.b): lockWheels() when a wheel starts scrolling, a(wheel) when it settles.
package kankan.wheel.widget;

public interface b {
	void lockWheels();

	void a(WheelView wheel);
}
