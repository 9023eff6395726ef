package com.application.fotodanz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.application.common.AppConfig;
import com.application.common.FrameMetrics;
import com.application.common.GIFDecoder;
import com.application.common.GIFEncoder;
import com.application.widgets.AnimationPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The album (jobs 7-10): browse and play with sound track, delete, rotate, copy to Pictures. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

	static final int W = 6, H = 4;
	ActivityController<AlbumActivity> controller;
	AlbumActivity album;

	@Before
	public void setUp() {
		// the folders the app makes at start (rootDir is fixed for the whole run) hold only this test's files
		new File(AppConfig.audioDir).mkdirs();
		for (File dir : new File[] {new File(AppConfig.rootDir), new File(AppConfig.audioDir)})
			for (File f : dir.listFiles())
				if (f.isFile())
					f.delete();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	static int pixel(int x, int y, int seed) {
		return 0xff000000 | seed * 40 << 16 | x * 40 << 8 | y * 60;
	}

	/** An album GIF through the app's encoder: the whole canvas, then 2x2 squares at (1,1) and (3,2). */
	static void gif(String name, String guid, int delay, int seed) {
		GIFEncoder e = new GIFEncoder();
		e.initEncoder();
		e.startEncoding(AppConfig.rootDir + name);
		e.setDelay(delay);
		int[] f0 = new int[W * H];
		for (int i = 0; i < f0.length; i++)
			f0[i] = pixel(i % W, i / W, seed);
		e.addFrame(W, H, f0, 0, 0);
		int[] red = new int[4], blue = new int[4];
		Arrays.fill(red, 0xffff0000);
		Arrays.fill(blue, 0xff0000ff);
		e.addFrame(2, 2, red, 1, 1);
		e.addFrame(2, 2, blue, 3, 2);
		e.finish(guid, "fd_test");
	}

	static void wav(String name) throws Exception {
		Files.write(new File(AppConfig.audioDir + name).toPath(), new byte[44]);
	}

	static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.call());
		shadowOf(Looper.getMainLooper()).idle();
	}

	void open() {
		controller = Robolectric.buildActivity(AlbumActivity.class).setup();
		album = controller.get();
	}

	@After
	public void close() {
		// onDestroy stops the players and clears the album's static state
		controller.pause().stop().destroy();
	}

	/** Waits until the current player shows the animation made with seed and the loading bar is gone. */
	void waitLoaded(int seed) throws Exception {
		idleUntil(() -> {
			AnimationPlayer p = AlbumActivity.currentPlayer;
			if (p == null || p.isLoading() || p.getStorage() == null || p.getFramesCount() == 0
					|| album.findViewById(R.id.progressLoadAnimation).getVisibility() == View.VISIBLE)
				return false;
			int[] px = new int[W * H];
			p.getStorage().getBuffer(0, px);
			return px[W + 1] == pixel(1, 1, seed);
		});
	}

	void click(int id) {
		album.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger drag from right to left over the pager, then the display's frames until it settles. */
	void swipeToNext() throws Exception {
		View pager = album.findViewById(R.id.pager);
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 150, 0));
		for (int k = 1; k <= 10; k++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, 250 - k * 20, 150, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, 150, 0));
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		for (int k = 0; k < 40; k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			album.getWindow().getDecorView().draw(canvas);
		}
	}

	/** Whether the album plays the sound track wav (none when null). */
	boolean plays(String wav) {
		if (album.mediaPlayer == null || !album.mediaPlayer.isPlaying())
			return wav == null;
		return wav != null && shadowOf(album.mediaPlayer).getDataSource()
				.equals(DataSource.toDataSource(album, Uri.parse("file://" + AppConfig.audioDir + wav)));
	}

	@Test
	public void browsesNewestFirstAndPlaysEachFrameByFrameWithItsSoundTrack() throws Exception {
		gif("FD20240101_000001.gif", "guid-1", 150, 1);
		gif("FD20240101_000003.gif", "guid-3", 150, 3);
		gif("FD20240101_000002.gif", "guid-2", 150, 2);
		wav("FD20240101_000002.wav");
		Files.write(new File(AppConfig.rootDir + "notes.txt").toPath(), new byte[1]);
		open();

		assertEquals(Arrays.asList("FD20240101_000003.gif", "FD20240101_000002.gif", "FD20240101_000001.gif"),
				AlbumActivity.sharedFileNames);
		assertEquals(3, album.pagerAdapter.getCount());
		assertEquals(3, album.galleryAdapter.getCount());
		waitLoaded(3);
		AnimationPlayer player = AlbumActivity.currentPlayer;
		assertEquals("guid-3", album.shareImageGuid);
		assertEquals("guid-3", player.getGuid());
		assertEquals(3, player.getFramesCount());
		assertEquals(150, player.getDelay());
		int[] frame = new int[W * H], props = new int[4];
		player.getStorage().getBuffer(0, frame);
		for (int i = 0; i < frame.length; i++)
			assertEquals(pixel(i % W, i / W, 3), frame[i]);
		player.getStorage().getProperties(1, props);
		assertArrayEquals(new int[] {1, 1, 2, 2}, props);
		player.getStorage().getBuffer(1, frame);
		assertEquals(0xffff0000, frame[0]);
		assertTrue(plays(null));

		// the player steps 0, 1, 2, 0, ... one frame every 150 ms (a busy machine may hide a step from this loop)
		long start = System.nanoTime(), first = 0, last = 0;
		int shown = (Integer) ReflectionHelpers.getField(player, "currentFrame"), next = 0, missed = 0, steps = 0;
		while (System.nanoTime() - start < 1200000000L) {
			int now = (Integer) ReflectionHelpers.getField(player, "currentFrame");
			if (now != shown) {
				int step = (now - shown + 3) % 3;
				if (step == 1)
					next++;
				else
					missed++;
				last = System.nanoTime();
				if (first == 0)
					first = last;
				else
					steps += step;
				shown = now;
			}
		}
		assertTrue(next + " next, " + missed + " missed", steps >= 4 && next > 3 * missed);
		long gap = (last - first) / steps / 1000000;
		assertTrue("mean gap " + gap, gap >= 120 && gap < 400);

		// the pager swipes to the next animation, which plays with its sound track
		swipeToNext();
		assertEquals(1, ((ViewPager) album.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(1, AlbumActivity.currentIndex);
		waitLoaded(2);
		assertEquals("guid-2", AlbumActivity.currentPlayer.getGuid());
		assertTrue(plays("FD20240101_000002.wav"));

		// a tap on the strip shows the oldest, which has none: the sound stops
		album.gallery.performItemClick(null, 2, 2);
		waitLoaded(1);
		assertEquals("guid-1", album.shareImageGuid);
		assertTrue(plays(null));

		// a load task without a player changes nothing
		new LoadAnimationTask(album, null, 0).execute();
		CaptureTest.drainTasks();
		assertEquals("guid-1", album.shareImageGuid);
	}

	@Test
	public void deleteAsksThenRemovesTheAnimationAndItsSoundTrack() throws Exception {
		gif("FD20240101_000001.gif", null, 100, 1);
		gif("FD20240101_000002.gif", null, 100, 2);
		wav("FD20240101_000001.wav");
		wav("FD20240101_000002.wav");
		open();
		waitLoaded(2);
		album.gallery.performItemClick(null, 1, 1);
		waitLoaded(1);

		click(R.id.Album_DeleteButton);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(AppConfig.rootDir + "FD20240101_000001.gif").exists());
		assertEquals(2, AlbumActivity.sharedFileNames.size());

		// deleting the last entry moves to the one before it
		click(R.id.Album_DeleteButton);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(AppConfig.rootDir + "FD20240101_000001.gif").exists());
		assertFalse(new File(AppConfig.audioDir + "FD20240101_000001.wav").exists());
		assertTrue(new File(AppConfig.audioDir + "FD20240101_000002.wav").exists());
		assertEquals(Arrays.asList("FD20240101_000002.gif"), AlbumActivity.sharedFileNames);
		assertEquals(1, album.pagerAdapter.getCount());
		assertEquals(0, AlbumActivity.currentIndex);
		waitLoaded(2);

		// the last one leaves an empty album without the actions that need an image
		click(R.id.Album_DeleteButton);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, new File(AppConfig.rootDir).list(new GifFileFilter()).length);
		assertEquals(0, new File(AppConfig.audioDir).list().length);
		assertFalse(album.findViewById(R.id.Album_DeleteButton).isEnabled());
		assertFalse(album.findViewById(R.id.Album_Btn_Rotate90Left).isEnabled());
		assertFalse(album.findViewById(R.id.Album_Btn_Share).isEnabled());
	}

	// A player loaded before layout, away from its parent's corner, draws the animation from its own
	// corner. Loaded again while it plays, with a truncated file, it returns false, is no longer
	// loading and stands still.
	@Test
	public void playerDrawsFromItsCornerAndABadReloadLeavesItStill() throws Exception {
		open();
		gif("FD20240101_000001.gif", null, 100, 1);
		AnimationPlayer p = new AnimationPlayer(album);
		assertTrue(p.load(AppConfig.rootDir + "FD20240101_000001.gif"));
		FrameLayout parent = new FrameLayout(album);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(60, 40);
		lp.leftMargin = 30;
		lp.topMargin = 20;
		parent.addView(p, lp);
		parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 100, 100);
		List<Float> drawn = new ArrayList<Float>();	// the scale, then where the first frame goes
		p.draw(new Canvas() {
			@Override
			public void scale(float sx, float sy) {
				drawn.add(sx);
			}

			@Override
			public void drawBitmap(int[] c, int o, int s, float x, float y, int w, int h, boolean a, Paint paint) {
				drawn.add(x);
				drawn.add(y);
			}
		});
		assertEquals(Arrays.asList(10f, 0f, 0f), drawn.subList(0, 3));

		File bad = new File(AppConfig.rootDir + "FD20240101_000002.gif");
		Files.write(bad.toPath(), Arrays.copyOf(Files.readAllBytes(new File(AppConfig.rootDir + "FD20240101_000001.gif").toPath()), 40));
		assertFalse(p.load(bad.getPath()));
		assertFalse(p.isLoading());
		Object frame = ReflectionHelpers.getField(p, "currentFrame");
		for (int i = 0; i < 10; i++, Thread.sleep(50))
			assertEquals(frame, ReflectionHelpers.getField(p, "currentFrame"));
	}

	static FrameMetrics[] decode(String path, String[] guid, int[] delay) {
		GIFDecoder d = new GIFDecoder();
		d.init();
		assertTrue(d.open(path));
		FrameMetrics[] frames = new FrameMetrics[d.getFramesCount()];
		for (int i = 0; i < frames.length; i++)
			frames[i] = d.getFrame(i);
		guid[0] = d.getGUID();
		delay[0] = d.getDelayTime();
		d.destroy();
		return frames;
	}

	@Test
	public void rotateSavesTheAnimationTurnedLeft() throws Exception {
		String path = AppConfig.rootDir + "FD20240101_000001.gif";
		gif("FD20240101_000001.gif", "guid-r", 120, 1);
		gif("FD20240101_000002.gif", "guid-s", 120, 2);
		String[] guid = new String[1];
		int[] delay = new int[1];
		FrameMetrics[] before = decode(path, guid, delay);
		open();
		waitLoaded(2);
		// a tap on the strip brings the older one on screen first
		album.gallery.performItemClick(null, 1, 1);
		waitLoaded(1);

		click(R.id.Album_Btn_Rotate90Left);
		idleUntil(() -> !album.progressDialog.isShowing());

		FrameMetrics[] after = decode(path, guid, delay);
		assertEquals("guid-r", guid[0]);
		assertEquals(120, delay[0]);
		assertEquals(before.length, after.length);
		for (int i = 0; i < before.length; i++) {
			FrameMetrics b = before[i], a = after[i];
			int w = b.width, h = b.height;
			// the frame at (x, y) of size w x h in the W x H canvas lands at (y, W - x - w), h x w
			assertArrayEquals(new int[] {b.y, W - b.x - w, h, w}, new int[] {a.x, a.y, a.width, a.height});
			for (int y = 0; y < w; y++)
				for (int x = 0; x < h; x++)
					assertEquals(b.samples[(w - 1 - y) + x * w], a.samples[x + y * h]);
		}
		// the player on screen shows the turned animation
		AnimationPlayer shown = AlbumActivity.playerByPosition.get(((ViewPager) album.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(H, shown.getBackgroundBitmap().getWidth());
		assertEquals(W, shown.getBackgroundBitmap().getHeight());
	}

	@Test
	public void copyPutsTheAnimationInPicturesAndTellsTheMediaScanner() throws Exception {
		gif("FD20240101_000001.gif", "guid-c", 100, 1);
		gif("FD20240101_000002.gif", "guid-d", 100, 2);
		open();
		waitLoaded(2);

		click(R.id.Album_Btn_CopyToGallery);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(album.progressDialog.isShowing());
		idleUntil(() -> !album.progressDialog.isShowing());

		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"FD20240101_000002.gif");
		assertArrayEquals(Files.readAllBytes(new File(AppConfig.rootDir + "FD20240101_000002.gif").toPath()),
				Files.readAllBytes(copy.toPath()));
		Intent scan = shadowOf(album.getApplication()).getBroadcastIntents().stream()
				.filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
		assertEquals(Uri.fromFile(copy), scan.getData());
	}
}
