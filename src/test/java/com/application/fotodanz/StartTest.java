/*
 * Checks the launcher's routing on a first run and on a later one. With the saved account files
 * deleted, the splash opens registration; Register Later finishes the form, and a cancelled result
 * sends the launcher to capture with help on. A second launcher goes straight to capture with
 * ShowHelp false.
 */
package com.application.fotodanz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher's splash, the registration offer on a first run, then the capture screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The screen the launcher opens once its splash timer (a real Timer, 2 s) has run out. */
	static Intent nextScreen(FotoDanzActivity launcher) throws InterruptedException {
		Intent next = null;
		// Up to 1000 rounds of 10 ms, well past the 2 s timer, because the timer fires on its own
		// thread and its result only appears once the main looper is idled.
		for (int i = 0; i < 1000 && next == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(launcher).getNextStartedActivity();
		}
		assertTrue("splash timer opened nothing", next != null);
		assertTrue(launcher.splashOver.get());
		return next;
	}

	@Test
	public void firstStartOffersRegistrationThenCaptureWithHelpAndRegisterLaterIsRemembered() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Without these account files the launcher treats the user as having no saved account and
		// offers registration.
		app.deleteFile("ACCOUNTEMAIL");
		app.deleteFile("ACCOUNTPASS");

		FotoDanzActivity launcher = Robolectric.buildActivity(FotoDanzActivity.class).setup().get();
		Intent registration = nextScreen(launcher);
		assertEquals(UserRegistrationActivity.class.getName(), registration.getComponent().getClassName());
		// The launcher stays open, waiting for the registration result.
		assertFalse(launcher.isFinishing());

		UserRegistrationActivity form =
				Robolectric.buildActivity(UserRegistrationActivity.class, registration).setup().get();
		View later = form.findViewById(R.id.Registration_Btn_RegisterLater);
		assertEquals(View.VISIBLE, later.getVisibility());
		later.performClick();
		assertTrue(form.isFinishing());

		// The launcher learns the outcome only through this result; on a cancel it starts capture
		// and finishes itself.
		shadowOf(launcher).receiveResult(registration, Activity.RESULT_CANCELED, null);
		Intent capture = shadowOf(launcher).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		CaptureActivity captureScreen = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
		assertTrue("intro help on the first run", captureScreen.showHelp);

		// The next start remembers "register later" and the first run: straight to capture, no help.
		FotoDanzActivity again = Robolectric.buildActivity(FotoDanzActivity.class).setup().get();
		Intent direct = nextScreen(again);
		assertEquals(CaptureActivity.class.getName(), direct.getComponent().getClassName());
		// The default is true, so this passes only if the extra is present and set to false.
		assertFalse(direct.getBooleanExtra("ShowHelp", true));
	}
}
