/*
 * Runs on the timer's thread: it marks the splash as over, then posts the screen change to the
 * activity's UI handler so that the change runs on that handler's thread.
 */
package com.application.fotodanz;

import java.util.TimerTask;

final class SplashTimerTask extends TimerTask
{
	final FotoDanzActivity activity;

	SplashTimerTask (FotoDanzActivity fotoDanzActivity)
	{
		super ();
		activity = fotoDanzActivity;
	}

	@Override
	public final void run ()
	{
		activity.splashOver.set (true);
		activity.uiHandler.post (new OpenNextScreenRunnable (this));
	}
}
