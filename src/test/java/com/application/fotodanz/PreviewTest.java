package com.application.fotodanz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.application.billing.BillingHelper;
import com.application.common.AppConfig;
import com.application.common.FrameMetrics;
import com.application.common.GIFDecoder;
import com.application.common.ImageManager;
import com.application.common.PlaybackMode;
import com.application.common.PurchaseActivity;
import com.application.widgets.AnimationPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	static final int N = 6, SW = 320, SH = 240, OW = 420, OH = 560;
	// the area drawn around the square's path (output pixels)
	static final int AX0 = 30, AY0 = 30, AX1 = 300, AY1 = 170;
	final int[] squareX = new int[N];

	/** The capture flow's ImageManager calls: a white square moving on a still, textured blue background. */
	@Before
	public void capture() {
		ImageManager.load();
		ImageManager.init(0);
		ImageManager.alloc(N);
		for (int i = 0; i < N; i++) {
			byte[] f = new byte[SW * SH * 3 / 2];
			for (int y = 0; y < SH; y++)
				for (int x = 0; x < SW; x++) {
					boolean sq = x >= 60 && x < 100 && y >= 150 - 12 * i && y < 190 - 12 * i;
					f[y * SW + x] = (byte) (sq ? 235 : 40 + x * 100 / SW + (x / 4 + y / 4) % 2 * 20);
				}
			for (int k = SW * SH; k < f.length; k += 2) {
				boolean sq = f[(k - SW * SH) / SW * 2 * SW + (k - SW * SH) % SW] == (byte) 235;
				f[k] = (byte) (sq ? 128 : 110);
				f[k + 1] = (byte) (sq ? 128 : 160);
			}
			ImageManager.addImageYUVtoARGB(i, f, SW, SH);
		}
		ImageManager.endAddFrames(N);
		ImageManager.initProcessor();
		for (int i = 0; i < N; i++)
			ImageManager.process(i, true);
		assertTrue(ImageManager.releaseProcessor());
		int[] b = new int[OW * OH];
		for (int i = 0; i < N; i++) {
			ImageManager.getDisplayBuffer(i, b);
			squareX[i] = squareX(b, 0, 0, OW, OH);
		}
		new File(AppConfig.tempDir).mkdirs();
	}

	@After
	public void clearOwned() {
		BillingHelper.clearOwnedForTest();
	}

	/** Mean x of the square's (bright, grey) pixels in a w x h frame placed at (fx, fy), area only. */
	static int squareX(int[] p, int fx, int fy, int w, int h) {
		long sum = 0, n = 0;
		for (int k = 0; k < w * h; k++) {
			int x = fx + k % w, y = fy + k / w, c = p[k];
			if (x >= AX0 && x <= AX1 && y >= AY0 && y <= AY1 && (c & 255) > 200 && (c >> 8 & 255) > 200) {
				sum += x;
				n++;
			}
		}
		return n == 0 ? -1 : (int) (sum / n);
	}

	static void waitFor(BooleanSupplier c) {
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(15); } catch (InterruptedException e) { }
		}
		assertTrue(c.getAsBoolean());
	}

	/** Starts the preview with the extras EditActivity passes; waits for the animation. */
	static PreviewActivity startPreview() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class);
		in.putExtra("FrameCount", N);
		in.putExtra("FrameWidth", OW);
		in.putExtra("FrameHeight", OH);
		in.putExtra("FrameDelay", 66);
		in.putExtra("RefFrameIndex", 0);
		in.putExtra("SelectionAreasCount", 1);
		in.putExtra("SelectionPointsX_0", new short[] { AX0, AX1, AX1, AX0, AX0 });
		in.putExtra("SelectionPointsY_0", new short[] { AY0, AY0, AY1, AY1, AY0 });
		in.putExtra("FullFrame", 0);
		PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class, in).setup().get();
		waitFor(() -> a.loopReady && a.animationPlayer.getFramesCount() == N && a.saveButton.isEnabled());
		return a;
	}

	static int playerFrame(AnimationPlayer p) throws Exception {
		Field f = AnimationPlayer.class.getDeclaredField("currentFrame");
		f.setAccessible(true);
		return f.getInt(p);
	}

	// Job 5 and the loop modes: the loop button picks forward / yo-yo / reverse, the player steps
	// that way, and Save puts a GIF in the album in which only the drawn area changes, in that order.
	@Test
	public void loopModesPlayAndSaveInTheirOrder() throws Exception {
		String[] toasts = { null, "Yo-Yo Looping is ON", "Reverse Looping is ON" };
		for (int m = 0; m < 3; m++) {
			PreviewActivity a = startPreview();
			for (int k = 0; k < m; k++)
				a.loopToggleButton.performClick();
			assertEquals(PlaybackMode.values()[m], a.playbackMode);
			if (m > 0)
				assertEquals(toasts[m], ShadowToast.getTextOfLatestToast());
			// the player's steps: forward +1 (5 wraps to 0), reverse -1 (0 wraps to 5), yo-yo +-1 both ways
			int last = playerFrame(a.animationPlayer), up = 0, down = 0, fwrap = 0, bwrap = 0;
			for (int t = 0; t < 300 && up + down + fwrap + bwrap < 9; t++) {
				Thread.sleep(5);
				int f = playerFrame(a.animationPlayer);
				up += f == last + 1 ? 1 : 0;
				down += f == last - 1 ? 1 : 0;
				fwrap += last == N - 1 && f == 0 ? 1 : 0;
				bwrap += last == 0 && f == N - 1 ? 1 : 0;
				last = f;
			}
			String steps = "mode " + m + ": " + up + " " + down + " " + fwrap + " " + bwrap;
			assertTrue(steps, m == 0 ? up > 3 && fwrap > 0 && down + bwrap == 0 : m == 1 ? up > 0 && down > 0 && fwrap + bwrap == 0
					: down > 3 && bwrap > 0 && up + fwrap == 0);
			a.saveButton.performClick();
			waitFor(() -> a.isFinishing());
			assertEquals(AlbumActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			File gif = null;	// the newest album file
			for (File f : new File(AppConfig.rootDir).listFiles())
				if (f.getName().startsWith("FD") && f.getName().endsWith(".gif") && (gif == null || f.lastModified() > gif.lastModified()))
					gif = f;
			assertNotNull(gif);
			assertFalse(new File(AppConfig.tempDir + a.fileName).exists());
			GIFDecoder d = new GIFDecoder();
			d.init();
			assertTrue(d.open(gif.getPath()));
			List<Integer> order = new ArrayList<Integer>();
			for (int i = 0; i < d.getFramesCount(); i++) {
				FrameMetrics fm = d.getFrame(i);
				if (i > 0)	// later frames cover the drawn area only: outside it all stands still
					assertTrue(fm.x >= AX0 && fm.y >= AY0 && fm.x + fm.width <= AX1 + 1 && fm.y + fm.height <= AY1 + 1);
				int x = squareX(fm.samples, fm.x, fm.y, fm.width, fm.height), best = 0;
				for (int j = 1; j < N; j++)
					if (Math.abs(squareX[j] - x) < Math.abs(squareX[best] - x))
						best = j;
				order.add(best);
			}
			d.destroy();
			assertEquals("mode " + m, m == 0 ? "[0, 1, 2, 3, 4, 5]" : m == 1 ? "[0, 1, 2, 3, 4, 5, 4, 3, 2, 1]" : "[5, 4, 3, 2, 1, 0]", order.toString());
			gif.delete();
		}
	}

	static void drag(WheelView w, int items) {
		shadowOf(Looper.getMainLooper()).idle();
		float x = w.getWidth() / 2f, y = w.getHeight() / 2f, dy = -items * w.getChildAt(0).getHeight();
		long t = SystemClock.uptimeMillis();
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	// Job 5's wheels and job 6 from the preview: a drag on the regular wheel previews another filter,
	// an unowned premium filter is marked "FREE to TRY" and sends Save to the purchase screen, where
	// Buy answers unpaid; back in the preview the premium filters stay locked.
	@Test
	public void wheelsPreviewFiltersAndUnpaidPremiumStaysLocked() {
		PreviewActivity a = startPreview();
		View panel = a.findViewById(R.id.Wheels_Layout_Panel);
		assertEquals(View.GONE, panel.getVisibility());
		a.findViewById(R.id.Wheels_Btn_ShowWheels).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		waitFor(() -> !a.applyRunning.get());
		TextView label = (TextView) a.findViewById(R.id.Preview_Lbl_FilterType);

		drag((WheelView) a.findViewById(R.id.Wheel_RegularFilter), 1);	// row 3: Cool
		assertTrue(a.applyRunning.get());
		waitFor(() -> !a.applyRunning.get());
		assertEquals(3, a.committedRegularFilterAtomic.get());
		assertFalse(label.getText().toString().contains("FREE to TRY"));

		drag((WheelView) a.findViewById(R.id.Wheel_PremiumFilter), -1);	// row 2: HDR
		waitFor(() -> !a.applyRunning.get());
		assertEquals(12, a.committedPremiumFilterAtomic.get());
		assertTrue(label.getText().toString().contains("FREE to TRY"));

		a.saveButton.performClick();
		Intent buy = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PurchaseActivity.class.getName(), buy.getComponent().getClassName());
		ActivityController<PurchaseActivity> pc = Robolectric.buildActivity(PurchaseActivity.class, buy).setup();
		shadowOf(Looper.getMainLooper()).idle();
		pc.get().findViewById(R.id.Button_Buy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		pc.pause();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pc.get()).getResultCode());
		shadowOf(a).receiveResult(buy, Activity.RESULT_CANCELED, null);
		waitFor(() -> a.saveButton.isEnabled() && a.animationPlayer.getFramesCount() == N);
		assertFalse(a.ownedFilters[12]);
		assertTrue(a.unpurchased);
		a.saveButton.performClick();	// still locked: Save goes to the purchase screen again
		assertEquals(PurchaseActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	// PreviewActivity's purchase file ("Purchased", only ever granting) and its filter settings
	// (defaults; a premium filter tapped in the gallery opens the settings dialog, whose Ok stores
	// them; the next preview reads them).
	@Test
	public void purchaseFileAndFilterSettings() throws Exception {
		PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).create().get();
		assertTrue(a.unpurchased);
		for (int id = 1; id < 16; id++) {
			assertEquals(id < 8, a.ownedFilters[id]);
			assertEquals(id == 12 ? 1 : 2, a.filterModes[id]);
		}
		try (FileOutputStream out = a.openFileOutput("Purchased", 0)) {
			out.write("fotodanz_item_01;".getBytes());
		}
		a = Robolectric.buildActivity(PreviewActivity.class).create().get();
		assertFalse(a.unpurchased);
		assertFalse(a.ownedFilters[8]);

		BillingHelper.markOwnedForTest("fotodanz_item_02");	// owned in the store: the purchase screen records it
		Robolectric.buildActivity(PurchaseActivity.class).setup().pause();
		shadowOf(Looper.getMainLooper()).idle();
		a = Robolectric.buildActivity(PreviewActivity.class).create().get();
		for (int id = 8; id < 16; id++)
			assertEquals(id < 15, a.ownedFilters[id]);

		a = startPreview();
		a.filterGallery.setSelection(10);	// scroll the gallery to the premium filters, tap Vignette
		shadowOf(Looper.getMainLooper()).idle();
		a.filterGallery.performItemClick(a.filterGallery.getChildAt(10 - a.filterGallery.getFirstVisiblePosition()), 10, 0);
		assertEquals(10, a.filterEffectId);
		PreviewActivity b = a;
		waitFor(() -> b.settingsButton.isEnabled() && b.saveButton.isEnabled());
		a.settingsButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, a.filterOptionsView.getModeIndex());
		a.filterOptionsView.findViewById(R.id.effect_cool).performClick();
		a.filterOptionsView.findViewById(R.id.mode_1).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> b.saveButton.isEnabled());	// Ok applies the filter again
		a = Robolectric.buildActivity(PreviewActivity.class).create().get();
		assertEquals(3, a.filterEffects[10]);
		assertEquals(0, a.filterModes[10]);
		assertEquals(2, a.filterModes[9]);
	}
}
