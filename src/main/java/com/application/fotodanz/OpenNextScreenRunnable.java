/*
 * Posted to the UI handler by the splash timer task, so openNextScreen runs on that handler's
 * thread.
 */
package com.application.fotodanz;

final class OpenNextScreenRunnable implements Runnable
{
	final SplashTimerTask timerTask;

	OpenNextScreenRunnable (SplashTimerTask splashTimerTask)
	{
		timerTask = splashTimerTask;
	}

	@Override
	public final void run ()
	{
		timerTask.activity.openNextScreen ();
	}
}
