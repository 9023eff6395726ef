package com.application.fotodanz;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.application.common.PhotoShareClient;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Launcher: shows the splash, offers registration while there is neither an account nor a
 * "register later" choice, then opens the capture screen (with the intro help on the first run).
 */
public class FotoDanzActivity extends Activity
{
	private static final int REGISTRATION_REQUEST = 1;
	private static final int SPLASH_TIME = 2000;

	/**
	 * Set by SplashTimerTask when the splash time is over.
	 */
	AtomicBoolean splashOver = new AtomicBoolean(false);
	Handler uiHandler;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		uiHandler = new Handler();
		timer = new Timer();
		timer.schedule(new SplashTimerTask(this), SPLASH_TIME);
	}

	@Override
	protected void onDestroy()
	{
		timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Registered, skipped or left: the capture screen follows in every case.
		if (requestCode == REGISTRATION_REQUEST)
			openCaptureScreen();
	}

	final void openNextScreen()
	{
		if (!PhotoShareClient.hasSavedAccount(fotodanzApplication.getAppContext()) &&
				!PhotoShareClient.isRegisterLater(fotodanzApplication.getAppContext()))
		{
			Intent intent = new Intent();
			intent.setClass(this, UserRegistrationActivity.class);
			intent.putExtra("ShowRegisterLater", true);
			startActivityForResult(intent, REGISTRATION_REQUEST);
		}
		else
			openCaptureScreen();
	}

	private void openCaptureScreen()
	{
		// The intro help is shown on the first run only
		SharedPreferences settings = getSharedPreferences("PREFS_NAME", MODE_PRIVATE);
		boolean firstRun = settings.getBoolean("firstRun", true);
		if (firstRun)
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("firstRun", false);
			editor.commit();
		}

		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		intent.putExtra("ShowHelp", firstRun);
		startActivity(intent);
		finish();
	}
}
