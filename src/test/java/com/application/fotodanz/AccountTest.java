/*
 * Drives UserRegistrationActivity against the shared stub server and checks the dialogs, the
 * result code and the saved account. submit types e-mail and password, clicks register or log in,
 * and advances the main looper until the screen finishes or shows a refusal. setUp deletes
 * ACCOUNTEMAIL and ACCOUNTPASS first, since a saved account left by another test would make
 * hasSavedAccount true. The test that points the static ServerConfig.baseUrl elsewhere restores it
 * in finally.
 */
package com.application.fotodanz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.application.common.PhotoShareClient;
import com.application.common.ServerConfig;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Job 2: register, log in and each refusal on the registration screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The stub accepts this password, while "secret1" is refused as invalid.
	 */
	static final String PASS = "secret#1";
	Application app;

	@Before
	public void setUp() throws Exception {
		StubServer.shared();
		app = RuntimeEnvironment.getApplication();
		app.deleteFile("ACCOUNTEMAIL");
		app.deleteFile("ACCOUNTPASS");
		// As the app's callers do before they open the screen (this also gives the client its context)
		assertFalse(PhotoShareClient.hasSavedAccount(app));
	}

	static String newEmail(String name) {
		// nanoTime makes each address new, so a registration never meets an account from an
		// earlier run on the shared server.
		return name + System.nanoTime() + "@example.com";
	}

	static UserRegistrationActivity open() {
		// setup runs the screen through create, start and resume, so its views can be filled at
		// once.
		return Robolectric.buildActivity(UserRegistrationActivity.class,
				new Intent().putExtra("ShowRegisterLater", true)).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The refusal dialog on screen, if any (not the progress dialog). */
	static AlertDialog refusal(UserRegistrationActivity a) {
		// Searches newest first and skips both the progress dialog and dismissed dialogs, so it
		// finds the refusal the latest request showed.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) != a.progressDialog && shown.get(i).isShowing())
				return (AlertDialog) shown.get(i);
		return null;
	}

	/**
	 * Fills e-mail and password, clicks the button and waits until the request has ended: returns the
	 * title of the refusal dialog, or null when the screen finished.
	 */
	static String submit(UserRegistrationActivity a, int button, String email, String password) throws Exception {
		type(a, R.id.Registration_Edt_Email, email);
		type(a, R.id.Registration_Edt_Password, password);
		a.findViewById(button).performClick();
		// The progress dialog shows at once, before the request answers.
		assertTrue(a.progressDialog.isShowing());
		// Real sleep lets the request finish, and moved looper time lets the screen notice it;
		// gives up after about 15 seconds.
		for (int i = 0; i < 1500 && !a.isFinishing() && refusal(a) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));	// the result is polled every 100 ms
		}
		// However the request ended, the progress dialog must be gone: a finishing screen means
		// success, and a refusal's title names the reason.
		assertFalse(a.progressDialog.isShowing());
		AlertDialog d = refusal(a);
		assertTrue("request did not end", a.isFinishing() || d != null);
		return d == null ? null : shadowOf(d).getTitle().toString();
	}

	String saved(String file) throws Exception {
		// Throws when the file is missing.
		return new String(Files.readAllBytes(new File(app.getFilesDir(), file).toPath()));
	}

	@Test
	public void registeringTheDeviceAccountFinishesOkAndSavesIt() throws Exception {
		String email = newEmail("ann");
		// The device account exists before the screen opens, so the spinner can offer it.
		shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
		UserRegistrationActivity a = open();
		shadowOf(Looper.getMainLooper()).idle();
		// The spinner lists the device's accounts; its choice fills the e-mail
		assertEquals(email, ((EditText) a.findViewById(R.id.Registration_Edt_Email)).getText().toString());
		type(a, R.id.Registration_Edt_FirstName, "Ann");
		type(a, R.id.Registration_Edt_SurName, "Lee");

		// Success finishes with RESULT_OK and saves e-mail and password as typed, and the stub
		// stores first name and surname joined by a space.
		assertNull(submit(a, R.id.Registration_Btn_Register, email, PASS));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(email, saved("ACCOUNTEMAIL"));
		assertEquals(PASS, saved("ACCOUNTPASS"));
		assertTrue(PhotoShareClient.hasSavedAccount(app));
		assertEquals("Ann Lee", StubServer.shared().photoShare.accounts().get(email).form.get("strName"));
	}

	@Test
	public void eachRefusalShowsItsDialogAndTheScreenStaysUntilLoginSucceeds() throws Exception {
		String email = newEmail("bob");
		UserRegistrationActivity first = open();
		// A first screen registers the address, then its saved files are deleted so the second
		// screen starts with no saved account.
		assertNull(submit(first, R.id.Registration_Btn_Register, email, PASS));
		app.deleteFile("ACCOUNTEMAIL");
		app.deleteFile("ACCOUNTPASS");

		UserRegistrationActivity a = open();
		// Each row holds the button, e-mail, password and expected refusal title: a taken address,
		// a refused password, an unknown address and a wrong password.
		String[][] refusals = {
				{ "register", email, PASS, "This e-mail address is already taken" },
				{ "register", newEmail("cy"), "secret1", "Invalid password" },
				{ "login", newEmail("dan"), PASS, "Wrong e-mail address" },
				{ "login", email, "secret#2", "Wrong password" } };
		for (String[] r : refusals) {
			int button = r[0].equals("login") ? R.id.Registration_Btn_Login : R.id.Registration_Btn_Register;
			assertEquals(r[0] + " " + r[1] + " " + r[2], r[3], submit(a, button, r[1], r[2]));
			// OK dismisses the refusal, and the screen stays with nothing saved, ready for the
			// next attempt.
			refusal(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(refusal(a));
			assertFalse(a.isFinishing());
			assertFalse(PhotoShareClient.hasSavedAccount(app));
		}
		// The right password then logs in, finishing with RESULT_OK and saving the account.
		assertNull(submit(a, R.id.Registration_Btn_Login, email, PASS));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(email, saved("ACCOUNTEMAIL"));
		assertEquals(PASS, saved("ACCOUNTPASS"));
	}

	@Test
	public void noConnectionShowsConnectivityDialogWhoseOkLeavesTheScreen() throws Exception {
		String baseUrl = ServerConfig.baseUrl;
		ServerConfig.baseUrl = "http://127.0.0.1:1";	// nothing listens there
		try {
			UserRegistrationActivity a = open();
			// A failed connection shows "Connectivity"; unlike the other refusals, its OK finishes
			// the screen with RESULT_CANCELED and saves nothing.
			assertEquals("Connectivity", submit(a, R.id.Registration_Btn_Login, newEmail("eve"), PASS));
			refusal(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(a.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
			assertFalse(PhotoShareClient.hasSavedAccount(app));
		} finally {
			ServerConfig.baseUrl = baseUrl;
		}
	}
}
