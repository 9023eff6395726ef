package com.application.fotodanz;

/**
 * Runs on uiHandler's thread, so openNextScreen may touch views.
 */
final class TimerPostRunnable implements Runnable
{
	final FlagTimerTask timerTask;

	TimerPostRunnable (FlagTimerTask flagTimerTask)
	{
		timerTask = flagTimerTask;
	}

	@Override
	public final void run ()
	{
		timerTask.activity.openNextScreen ();
	}
}
