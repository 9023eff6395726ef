/*
 * Posted by the gesture listener on a long press; it calls the edit view listener's onPrimary on
 * the handler's thread.
 */
package com.application.fotodanz;

final class LongPressRunnable implements Runnable
{
	final EditGestureListener owner;

	LongPressRunnable (EditGestureListener editGestureListener)
	{
		owner = editGestureListener;
	}

	@Override
	public final void run ()
	{
		owner.editView.listener.onPrimary ();
	}
}
