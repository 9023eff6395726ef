/*
 * Runs PhotoShareClient's requests against the shared stub server and checks the result code each
 * one reports. setUp attaches a listener that records every start and result. result() waits for
 * both, checks them against the client's request type and result code, and clears the record, so
 * each request needs one result() call before the next begins. register() creates a fresh account,
 * which stores the token the later photo requests depend on.
 */
package com.application.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.application.callbacks.ResultListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.PhotoShareService;
import stubserver.StubServer;

/**
 * The result codes parseResponse gives PhotoShareClient's listener for each photo-share request,
 * through the real client against the stub server (jobs 2, 8, 13, 16).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoShareClientTest {
	/**
	 * Kept as raw bytes so the stored upload can be compared byte for byte.
	 */
	static final byte[] GIF = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1,
			',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';' };

	PhotoShareClient client;
	final List<String> heard = new ArrayList<String>();
	/**
	 * The latest result's text: a token, a link or photo info, depending on the request.
	 */
	String text;

	@Before
	public void setUp() throws Exception {
		StubServer.shared();
		Application app = RuntimeEnvironment.getApplication();
		PhotoShareClient.hasSavedAccount(app);	// gives the client its context, as the app's callers do
		client = new PhotoShareClient();
		client.attachListener(new ResultListener() {
			public void onRequestStarted(int requestType) {
				heard.add("start " + requestType);
			}

			public void onResult(int code, String result) {
				heard.add("result " + code);
				text = result;
			}
		});
	}

	/** Waits for the listener's start and result of the request just started and returns its code. */
	int result() throws InterruptedException {
		// Polls up to 1500 times at 10 ms, about 15 seconds, idling the main looper each turn so
		// callbacks posted there reach the listener.
		for (int i = 0; i < 1500 && heard.size() < 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("no answer", 2, heard.size());
		assertEquals("start " + client.getRequestType(), heard.get(0));
		assertEquals("result " + client.getResultCode(), heard.get(1));
		heard.clear();
		return client.getResultCode();
	}

	void register() throws InterruptedException {
		// The nanoTime in the address keeps repeated registrations on the shared server from
		// colliding.
		client.register("pat" + System.nanoTime() + "@example.com", "secret#1", "Pat Roe", "pat", "Pat", "Roe",
				"F", "1990", "NZ");
		assertEquals(1, result());
		// Success answers code 1, and its text becomes the static token, made of five
		// dash-separated groups.
		assertEquals(text, PhotoShareClient.token);
		assertEquals(5, text.split("-").length);
	}

	@Test
	public void uploadedGifWithCaptionIsFoundAndDeleted() throws Exception {
		register();
		String id = UUID.randomUUID().toString();
		File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), id + ".gif");
		File wav = new File(gif.getParent(), id + ".wav");
		Files.write(gif.toPath(), GIF);
		Files.write(wav.toPath(), new byte[] { 'R', 'I', 'F', 'F', 0, 1, 2, 3 });
		PhotoShareService service = StubServer.shared().photoShare;

		// Success codes: upload 14, link 16, info 18, latest page 12, delete 21; the stub keeps
		// caption, GIF bytes and the 8-byte audio as sent.
		client.upload(id, "Hello dance", gif.getPath(), wav.getPath());
		assertEquals(14, result());
		PhotoShareService.Upload kept = service.uploads().get(id);
		assertEquals("Hello dance", kept.caption);
		assertArrayEquals(GIF, kept.gif);
		assertEquals(8, kept.audio.length);

		client.requestPhotoUrl(id);
		assertEquals(16, result());
		assertEquals(service.photoUrl(id), text);
		client.requestPhotoInfo(id);
		assertEquals(18, result());
		assertTrue(text, text.contains("\"Caption\":\"Hello dance\""));
		client.requestLatestPhotoHtml();
		assertEquals(12, result());
		assertEquals(service.pageUrl(id), text);
		client.deletePhoto(id);
		assertEquals(21, result());
		assertFalse(service.uploads().containsKey(id));
	}

	@Test
	public void eachRefusalHasItsOwnCode() throws Exception {
		// Runs before any registration; the empty fields give code 7.
		client.register("", "secret#1", "", "", "", "", "", "", "");
		assertEquals(7, result());	// any other EXCEPTION of Register

		register();
		String missing = UUID.randomUUID().toString();
		// Each request for an unknown id has its own refusal: info 19, link 17, delete 22.
		client.requestPhotoInfo(missing);
		assertEquals(19, result());
		client.requestPhotoUrl(missing);
		assertEquals(17, result());
		client.deletePhoto(missing);
		assertEquals(22, result());

		String token = PhotoShareClient.token;
		// An unknown token makes upload answer 15 and info 20, unlike the unknown-id 19; the real
		// token is restored before the next step.
		PhotoShareClient.token = "not-a-token";
		File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "refused.gif");
		Files.write(gif.toPath(), GIF);
		client.upload(missing, "No", gif.getPath(), null);
		assertEquals(15, result());
		client.requestPhotoInfo(missing);
		assertEquals(20, result());
		PhotoShareClient.token = token;

		// A lost connection gives the link requests their bad-link code
		String baseUrl = ServerConfig.baseUrl;
		// Nothing listens on port 1 of the loopback address, so the connection fails; finally
		// restores the static base URL for the other tests.
		ServerConfig.baseUrl = "http://127.0.0.1:1";
		try {
			client.requestLatestPhotoHtml();
			assertEquals(13, result());
		} finally {
			ServerConfig.baseUrl = baseUrl;
		}
	}
}
