/*
 * Drives AlbumActivity's share screens end to end under Robolectric and checks what they produce.
 * Each test writes one GIF into the album folder with GIFEncoder, registers an account through
 * PhotoShareClient against StubServer.shared(), opens the album and clicks through the share
 * panels. It then checks the Intents the album starts, the uploads and statuses the server
 * records, the Facebook posts list, and the toasts shown. setUp and tearDown clear the static
 * sign-in token and the album folders, so every test starts signed out with only its own files.
 * idleUntil is the common wait: it pumps the main looper while background work finishes.
 */
package com.application.fotodanz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.application.common.AppConfig;
import com.application.common.GIFDecoder;
import com.application.common.GIFEncoder;
import com.application.common.PhotoShareClient;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import twitter4j.auth.AccessToken;

/** Sharing from the album (jobs 12-16) and the server copy of job 8's delete, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Fixed file name that gif() writes and that the upload and delete helpers read, so the album
	 * holds this one image.
	 */
	static final String NAME = "FD20240101_000001.gif";
	/**
	 * One server shared by all tests; its photoShare and twitter records persist, which is why
	 * register() uses a new random e-mail each time.
	 */
	StubServer server;
	/**
	 * Kept so tearDown can take the album through pause, stop and destroy; it stays null when a
	 * test never reaches open().
	 */
	ActivityController<AlbumActivity> controller;
	AlbumActivity album;

	@Before
	public void setUp() throws Exception {
		server = StubServer.shared();
		// The token is a static field and would otherwise carry a sign-in from one test into the
		// next.
		PhotoShareClient.token = null;	// a fresh start: not signed in
		clean();
		// The posts list accumulates across tests, so it is cleared to make the Facebook test's
		// size() == 1 wait count only its own post.
		com.facebook.android.Facebook.postsForTest().clear();
	}

	/** The album folders (fixed for the whole run) hold only this test's files. */
	static void clean() {
		// mkdirs comes before listFiles because listFiles returns null for a missing directory,
		// which would throw in the loop below.
		new File(AppConfig.audioDir).mkdirs();
		new File(AppConfig.tempDir).mkdirs();
		// Only plain files are deleted, so subfolders inside these directories are left alone.
		for (String dir : new String[] {AppConfig.rootDir, AppConfig.audioDir, AppConfig.tempDir})
			for (File f : new File(dir).listFiles())
				if (f.isFile())
					f.delete();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		PhotoShareClient.token = null;
		clean();
	}

	/** The album's one GIF through the app's encoder: frames of w x h, random noise when random is given. */
	static File gif(String guid, int w, int h, int frames, Random random) {
		GIFEncoder e = new GIFEncoder();
		e.initEncoder();
		// Every call writes the same path, so a second call replaces the first GIF; the delete
		// test renames the first output before making another.
		e.startEncoding(AppConfig.rootDir + NAME);
		e.setDelay(100);
		int[] px = new int[w * h];
		for (int k = 0; k < frames; k++) {
			for (int i = 0; i < px.length; i++)
				px[i] = 0xff000000 | (random == null ? i * 0x30507 + k * 0x400000 : random.nextInt());
			e.addFrame(w, h, px, 0, 0);
		}
		// A null guid leaves the file without one, which the link-share test relies on before
		// Share assigns it.
		e.finish(guid, "fd_test");
		return new File(AppConfig.rootDir + NAME);
	}

	static void idleUntil(Callable<Boolean> done) throws Exception {
		// Up to 800 rounds of an idle plus a 25 ms sleep, roughly 20 seconds, because network and
		// encoding run on other threads and only post back to the main looper.
		for (int i = 0; i < 800 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.call());
		// One more idle runs the callbacks posted by the work that just completed, before the
		// caller inspects the UI.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(PhotoShareClient client, int result) throws Exception {
		// Result code 2 is treated here as still running; any other code ends the wait and must
		// equal the expected one.
		idleUntil(() -> client.getResultCode() != 2);
		assertEquals(result, client.getResultCode());
	}

	/** A new account registered and saved the way the registration screen does it (it signs in too). */
	static void register() throws Exception {
		PhotoShareClient.hasSavedAccount(fotodanzApplication.getAppContext());
		PhotoShareClient client = new PhotoShareClient();
		// A random address makes each registration a new account on the shared server.
		client.register(UUID.randomUUID() + "@example.com", "secret!1", "A B", "ab", "A", "B", "m", "1990", "HU");
		// Register is expected to end with code 1, uploads with 14.
		await(client, 1);
	}

	static RoboCursor cursor(String[] columns, Object... row) {
		RoboCursor c = new RoboCursor();
		c.setColumnNames(Arrays.asList(columns));
		c.setResults(new Object[][] { row });
		return c;
	}

	/** The album GIF uploaded to the server under its guid, as an earlier link share leaves it. */
	static void upload(String guid) throws Exception {
		PhotoShareClient client = new PhotoShareClient();
		client.upload(guid, "Old", AppConfig.rootDir + NAME, AppConfig.audioDir + "none.wav");
		await(client, 14);
	}

	void open() throws Exception {
		// setup() takes the album through create, start and resume.
		controller = Robolectric.buildActivity(AlbumActivity.class).setup();
		album = controller.get();
		View progress = album.findViewById(R.id.progressLoadAnimation);
		// currentPlayer is static, so the check on its context makes sure it belongs to this album
		// and not to one destroyed earlier in the test.
		idleUntil(() -> AlbumActivity.currentPlayer != null && AlbumActivity.currentPlayer.getContext() == album
				&& AlbumActivity.currentPlayer.getFramesCount() > 0 && progress.getVisibility() != View.VISIBLE);
	}

	void click(int id) {
		album.findViewById(id).performClick();
		// Idling after each click runs the handlers the click posted before the next step reads
		// the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void type(int id, String text) {
		((EditText) album.findViewById(id)).setText(text);
	}

	String text(int id) {
		return ((TextView) album.findViewById(id)).getText().toString();
	}

	void waitVisible(int id) throws Exception {
		idleUntil(() -> album.findViewById(id).getVisibility() == View.VISIBLE);
	}

	Intent started() throws Exception {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the array keeps the first one
		// found and the short-circuit stops any further polling.
		idleUntil(() -> next[0] != null || (next[0] = shadowOf(album).getNextStartedActivity()) != null);
		return next[0];
	}

	String pageUrl() {
		// The link the share texts must contain, built from whichever guid the album holds at the
		// time of the call.
		return AppConfig.host + "/danz/" + album.shareImageGuid + ".html";
	}

	static void addTarget(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.nonLocalizedLabel = label;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Send";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		// Registers the app for ACTION_SEND with type image/gif, so the image share list shows it
		// under the given label.
		shadowOf(fotodanzApplication.getAppContext().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/gif"), info);
	}

	/** Share, the generic chooser, image share, then a tap on the app with that label. */
	void shareImageTo(String label) {
		click(R.id.Album_Btn_Share);
		click(R.id.Share_Btn_GenericShare);
		click(R.id.Generic_Btn_ImageShare);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.listView1);
		// Exactly two rows: the two apps the Tumblr test registers before opening the album.
		assertEquals(2, list.getCount());
		for (int i = 0; i < list.getCount(); i++) {
			// Rows come from the adapter directly, and only the row whose label matches gets the
			// click.
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.label)).getText().toString().equals(label))
				list.performItemClick(row, i, i);
		}
		assertFalse(dialog.isShowing());
	}

	@Test
	public void imageGoesToTheChosenAppScaledWhenOverItsLimitAndByEmail() throws Exception {
		// 2-4 MB: under the usual 4 MB limit, over Tumblr's 2 MB
		File gif = gif("guid-12", 1024, 768, 3, new Random(12));
		// 2097152 and 4194304 are 2 MB and 4 MB in bytes, the two limits named above.
		assertTrue(gif.length() > 2097152 && gif.length() <= 4194304);
		addTarget("com.tumblr", "Tumblr");
		addTarget("com.example.chat", "Chat");
		register();
		open();

		click(R.id.Album_Btn_Share);
		click(R.id.Share_Btn_Email);
		Intent chooser = started();
		// The mail Intent is wrapped in a chooser, so the test reads it from EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(Uri.fromFile(gif), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		shareImageTo("Chat");
		Intent sent = started();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.chat", sent.getComponent().getPackageName());
		assertEquals(Uri.fromFile(gif), sent.getParcelableExtra(Intent.EXTRA_STREAM));

		shareImageTo("Tumblr");
		sent = started();
		assertEquals("com.tumblr", sent.getComponent().getPackageName());
		// For the app with the 2 MB limit, the stream points at a new file, not the album GIF; it
		// must fit the limit, keep all three frames and be narrower than 1024.
		File scaled = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertNotEquals(gif, scaled);
		assertTrue(scaled.length() + " bytes", scaled.length() > 0 && scaled.length() <= 2097152);
		GIFDecoder d = new GIFDecoder();
		d.init();
		assertTrue(d.open(scaled.getPath()));
		assertEquals(3, d.getFramesCount());
		assertTrue(d.getFrame(0).width < 1024);
		d.destroy();
	}

	@Test
	public void linkShareSignsInUploadsWhenMissingAndSendsThePageLinkThenBySms() throws Exception {
		// No guid in the file, so the share step has to create one and write it into the GIF, as
		// the decoder check below shows.
		gif(null, 8, 6, 2, null);
		register();
		// Dropping the token after register() acts as a restart: the album must sign in again from
		// the saved account.
		PhotoShareClient.token = null;	// the app restarted: it signs in with the saved account
		open();

		// share gives the album GIF a guid first
		click(R.id.Album_Btn_Share);
		idleUntil(() -> album.shareImageGuid != null && !album.progressDialog.isShowing());
		String guid = album.shareImageGuid;
		GIFDecoder d = new GIFDecoder();
		d.init();
		assertTrue(d.open(AppConfig.rootDir + NAME));
		assertEquals(guid, d.getGUID());
		d.destroy();

		click(R.id.Share_Btn_GenericShare);
		assertEquals(View.VISIBLE, album.findViewById(R.id.Generic_Layout_ChooserMain).getVisibility());
		click(R.id.Generic_Btn_LinkShare);
		waitVisible(R.id.Generic_ScrollView_LinkShare);
		assertTrue(PhotoShareClient.hasToken());
		type(R.id.Generic_Edt_ImgTitle, "My dance");
		type(R.id.Generic_Edt_Msg, "Look at this");
		click(R.id.Generic_Btn_LinkShareSend);
		Intent chooser = started();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Check my fotodanz! " + pageUrl(), send.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.startsWith("Look at this\n" + pageUrl()));
		// The server keeps the title typed on the link panel as the caption, and keeps the album
		// file byte for byte.
		assertEquals("My dance", server.photoShare.uploads().get(guid).caption);
		assertArrayEquals(Files.readAllBytes(new File(AppConfig.rootDir + NAME).toPath()),
				server.photoShare.uploads().get(guid).gif);

		// after a restart the album signs in again and fetches the info: the caption comes from the server,
		// and the photo is not uploaded again
		controller.pause().stop().destroy();
		PhotoShareClient.token = null;
		// Counted before the second session to show that the SMS share reuses the existing upload.
		int uploads = server.photoShare.uploads().size();
		open();
		click(R.id.Album_Btn_Share);
		click(R.id.Share_Btn_Sms);
		waitVisible(R.id.Sms_Layout_Main);
		assertEquals("My dance", text(R.id.Sms_Edt_ImgTitle));
		type(R.id.Sms_Edt_Msg, "Hi");
		assertEquals("89", text(R.id.Sms_Txt_CharsLeft));
		// a contact picked as the recipient, its cursor closed and not left to the album to requery
		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
		// The picked contact reports a phone number, and the phone query returns a single number,
		// which ends up in the recipients field.
		shadowOf(album.getContentResolver()).setCursor(contact, cursor(new String[] {
				ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER }, "7", "1"));
		shadowOf(album.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				cursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, "+3612345678"));
		click(R.id.Sms_Btn_AddRecipients);
		Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
		// Also removes the pick Intent from the plain started-activity queue, so started() below
		// returns the SMS Intent and not the pick.
		shadowOf(album).getNextStartedActivity();
		shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals("+3612345678", text(R.id.Sms_Edt_Recipients));
		// The album must not leave the contact cursors managed by the activity.
		assertTrue(shadowOf(album).getManagedCursors().isEmpty());
		click(R.id.Sms_Btn_Send);
		Intent sms = started();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS body is the message, a space, then the page link.
		assertEquals("Hi " + pageUrl(), sms.getStringExtra("sms_body"));
		assertEquals(uploads, server.photoShare.uploads().size());
	}

	@Test
	public void facebookShareAuthorizesShowsTheUserAndPosts() throws Exception {
		String guid = UUID.randomUUID().toString();
		gif(guid, 8, 6, 2, null);
		register();
		open();

		click(R.id.Album_Btn_Share);
		click(R.id.Share_Btn_Facebook);
		waitVisible(R.id.Facebook_Layout_Main);
		assertEquals(com.facebook.android.Facebook.USER_NAME, text(R.id.Facebook_Txt_User));
		type(R.id.Facebook_Edt_ImgTitle, "Title");
		type(R.id.Facebook_Edt_PostMsg, "Message");
		click(R.id.Facebook_Btn_SendPost);
		// Waits for both the recorded post and a toast, since the post and the toast are separate
		// steps.
		idleUntil(() -> com.facebook.android.Facebook.postsForTest().size() == 1 && ShadowToast.getTextOfLatestToast() != null);
		assertEquals("You message is shared on Facebook!", ShadowToast.getTextOfLatestToast());
		Bundle post = com.facebook.android.Facebook.postsForTest().get(0);
		assertEquals("Title", post.getString("name"));
		assertEquals("Message", post.getString("message"));
		assertEquals(pageUrl(), post.getString("link"));
		// The picture link is the server's URL for the uploaded GIF, so posting also uploaded it
		// under the file's guid.
		assertEquals(server.photoShare.photoUrl(guid), post.getString("picture"));
		assertEquals("Title", server.photoShare.uploads().get(guid).caption);
	}

	/** Twitter share: sign in on the OAuth page when there is no saved token, then post. */
	void tweet(String message, boolean signIn) throws Exception {
		// Remembered so that the saved-token path can be shown to load no new OAuth page.
		String lastPage = shadowOf(album.oauthWebView).getLastLoadedUrl();
		click(R.id.Album_Btn_Share);
		click(R.id.Share_Btn_Twitter);
		if (signIn) {
			idleUntil(() -> album.oauthWebView.getVisibility() == View.VISIBLE);
			// the stub's authorize page sends the browser on to the callback; the view hears its start
			HttpURLConnection page = (HttpURLConnection) new URL(
					shadowOf(album.oauthWebView).getLastLoadedUrl()).openConnection();
			String html;
			try (InputStream in = page.getInputStream()) {
				html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			Matcher m = Pattern.compile("url=([^\"]+)\"").matcher(html);
			assertTrue(html, m.find());
			// The redirect target comes from the page's url= attribute with &amp; turned back into
			// &, and is handed to the album's client as if navigation had started.
			album.webViewClient.onPageStarted(album.oauthWebView, m.group(1).replace("&amp;", "&"), null);
		}
		waitVisible(R.id.Twitter_Layout_Main);
		assertEquals(View.GONE, album.oauthWebView.getVisibility());
		if (!signIn)
			assertEquals(lastPage, shadowOf(album.oauthWebView).getLastLoadedUrl());
		assertEquals("Stub User", text(R.id.Twitter_Txt_User));
		type(R.id.Twitter_Edt_PostMsg, message);
		// The counter shows 91 minus the message length, e.g. "First tweet" has 11 characters, so
		// 80.
		assertEquals(String.valueOf(91 - message.length()), text(R.id.Twitter_Txt_CharsLeft));
		click(R.id.Twitter_Btn_SendPost);
		idleUntil(() -> server.twitter.statuses().contains(message + " " + pageUrl())
				&& "Your message is shared on Twitter!".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the toasts stops the next tweet's wait from matching this one's toast.
		ShadowToast.reset();
	}

	@Test
	public void twitterShareSignsInByOAuthThenReusesTheSavedTokenAndDropsABadOne() throws Exception {
		gif(UUID.randomUUID().toString(), 8, 6, 2, null);
		register();
		open();
		tweet("First tweet", true);
		assertNotNull(AlbumActivity.loadTwitterToken());
		tweet("Second tweet", false);

		// a token the server refuses is dropped and the failure told
		AlbumActivity.saveTwitterToken(new AccessToken("1001-revoked", "secret"));
		click(R.id.Album_Btn_Share);
		click(R.id.Share_Btn_Twitter);
		idleUntil(() -> album.infoDialog.isShowing());
		assertEquals("Twitter login failed!", shadowOf(album.infoDialog).getMessage().toString());
		assertNull(AlbumActivity.loadTwitterToken());

		// so is a sign-in whose verifier the server refuses, and no posting panel opens
		album.infoDialog.dismiss();
		click(R.id.Album_Btn_Share);
		click(R.id.Share_Btn_Twitter);
		idleUntil(() -> album.oauthWebView.getVisibility() == View.VISIBLE);
		// A callback whose verifier the server rejects, so the sign-in must fail without opening
		// the posting panel.
		album.webViewClient.onPageStarted(album.oauthWebView, "http://www.oauth-callback.example/?oauth_verifier=wrong", null);
		idleUntil(() -> album.infoDialog.isShowing());
		assertEquals(View.GONE, album.findViewById(R.id.Twitter_Layout_Main).getVisibility());
		assertNull(AlbumActivity.loadTwitterToken());
	}

	@Test
	public void webPagesOpenInTheBrowserAndTellAboutSendsTheInvitation() throws Exception {
		String guid = UUID.randomUUID().toString();
		gif(guid, 8, 6, 2, null);
		register();
		// Uploaded before the album opens, so Latest Image can link to this guid's server page.
		upload(guid);
		open();

		click(R.id.Album_Btn_OurImage);
		Intent page = started();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(AppConfig.staffPicksUrl, page.getDataString());

		click(R.id.Album_Btn_LatestImage);
		page = started();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(server.photoShare.pageUrl(guid), page.getDataString());

		click(R.id.Album_Btn_Share);
		click(R.id.Share_Btn_TellAbout);
		Intent tell = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, tell.getAction());
		assertEquals("Check out fotodanz", tell.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(tell.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Thought you should give fotodanz a try"));
	}

	/** SMS share up to the panel; returns the title it shows. */
	String smsTitle() throws Exception {
		click(R.id.Album_Btn_Share);
		click(R.id.Share_Btn_Sms);
		waitVisible(R.id.Sms_Layout_Main);
		String title = text(R.id.Sms_Edt_ImgTitle);
		click(R.id.Sms_Btn_Cancel);
		return title;
	}

	@Test
	public void deletingASharedImageRemovesTheServerCopy() throws Exception {
		// an older shared image, which moves into the deleted one's place
		String older = UUID.randomUUID().toString();
		File olderGif = new File(AppConfig.rootDir + "FD20240101_000000.gif");
		// The first GIF is moved to another name so the second gif() call does not overwrite it;
		// it is the image the album shows after the delete.
		gif(older, 8, 6, 2, null).renameTo(olderGif);
		String guid = UUID.randomUUID().toString();
		gif(guid, 8, 6, 2, null);
		register();
		upload(guid);
		PhotoShareClient client = new PhotoShareClient();
		client.upload(older, "Older", olderGif.getPath(), AppConfig.audioDir + "none.wav");
		await(client, 14);
		open();
		// "Old" is the caption upload() gave this guid, read back from the server by the SMS
		// panel.
		assertEquals("Old", smsTitle());

		click(R.id.Album_DeleteButton);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the delete must remove the server copy, show the toast, delete the local file
		// and switch the album to the older image's guid.
		idleUntil(() -> !server.photoShare.uploads().containsKey(guid));
		idleUntil(() -> "Photo succesfully deleted from server.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(AppConfig.rootDir + NAME).exists());
		idleUntil(() -> older.equals(album.shareImageGuid));
		assertEquals("Older", smsTitle());
	}
}
