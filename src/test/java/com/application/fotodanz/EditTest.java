package com.application.fotodanz;

import static com.application.fotodanz.CaptureTest.await;
import static com.application.fotodanz.CaptureTest.idle;
import static com.application.fotodanz.CaptureTest.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;

import com.application.common.ImageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.IntUnaryOperator;

/** Job 4: the edit screen over a burst put into ImageManager the way the capture screen does. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
	static final String MOTION = "Too much motion detected.\nAnti-shake is NOT applied.";

	/**
	 * Converts and processes n sensor frames, frame i shifted by shift(i) with the square at
	 * 100 + 40 i, as CaptureActivity and CaptureProcessTask do; returns the edit screen's intent.
	 */
	static Intent burst(int n, IntUnaryOperator shift, int light) {
		ImageManager.load();
		ImageManager.init(0);
		ImageManager.alloc(46);
		for (int i = 0; i < n; i++)
			ImageManager.addImageYUVtoARGB(i, CaptureTest.frame(shift.applyAsInt(i), 100 + 40 * i, light),
					CaptureTest.SW, CaptureTest.SH);
		ImageManager.endAddFrames(n);
		ImageManager.initProcessor();
		for (int i = 0; i < n; i++)
			ImageManager.process(i, true);
		boolean bright = ImageManager.releaseProcessor();
		return new Intent().putExtra("FrameCount", n).putExtra("FrameDelay", 100)
				.putExtra("AntishakeRequired", true).putExtra("FrameBrightnessOK", bright);
	}

	static ActivityController<EditActivity> controller;

	/** The edit screen after its anti-shake task has finished. */
	static EditActivity edit(Intent i) {
		controller = Robolectric.buildActivity(EditActivity.class, i).setup();
		EditActivity e = controller.get();
		CaptureTest.drainTasks();
		return e;
	}

	static long time;

	static void touch(EditView v, int action, float x, float y) {
		MotionEvent ev = MotionEvent.obtain(time, time, action, x, y, 0);
		time += 20;
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** A finger stroke through the points (view pixels), then a pause. */
	static void stroke(EditView v, float... xy) {
		time = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int p = 2; p < xy.length; p += 2)
			touch(v, MotionEvent.ACTION_MOVE, xy[p], xy[p + 1]);
		touch(v, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
		idleFor(time - SystemClock.uptimeMillis() + 500);
	}

	static Intent ok(EditActivity e) {
		assertTrue(e.findViewById(R.id.Edit_Btn_OK).isEnabled());
		e.findViewById(R.id.Edit_Btn_OK).performClick();
		Intent i = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(PreviewActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void drawnStrokesReachPreviewAndDoubleTapRemovesOne() {
		EditActivity e = edit(burst(6, i -> 0, 100));
		EditView v = e.editView;
		// No area: the whole frame goes to the preview.
		Intent i = ok(e);
		assertEquals(1, i.getIntExtra("FullFrame", 0));
		assertEquals(1, i.getIntExtra("SelectionAreasCount", 0));
		assertArrayEquals(new short[] { 1, 419, 419, 1, 1 }, i.getShortArrayExtra("SelectionPointsX_0"));
		controller.pause().stop().restart().start();
		shadowOf(e).receiveResult(i, 0, null);
		controller.resume();
		idle();

		// Two strokes in view pixels; frame pixels are (view / scale - offset).
		float w = v.getWidth(), h = v.getHeight();
		stroke(v, w * .2f, h * .2f, w * .4f, h * .2f, w * .4f, h * .4f, w * .2f, h * .4f, w * .2f, h * .25f);
		stroke(v, w * .6f, h * .6f, w * .8f, h * .6f, w * .8f, h * .8f, w * .6f, h * .8f, w * .6f, h * .65f);
		assertEquals(2, v.getStrokeCount());
		// A double tap inside the second removes it (legacy graphics have no Region hit test, so
		// the tap goes inside the newest stroke, the one a miss removes too).
		time = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, w * .7f, h * .7f);
		touch(v, MotionEvent.ACTION_UP, w * .7f, h * .7f);
		time += 60;
		touch(v, MotionEvent.ACTION_DOWN, w * .7f, h * .7f);
		touch(v, MotionEvent.ACTION_UP, w * .7f, h * .7f);
		idleFor(500);
		assertEquals(1, v.getStrokeCount());

		i = ok(e);
		assertEquals(0, i.getIntExtra("FullFrame", 1));
		assertEquals(1, i.getIntExtra("SelectionAreasCount", 0));
		short[] x = i.getShortArrayExtra("SelectionPointsX_0"), y = i.getShortArrayExtra("SelectionPointsY_0");
		assertEquals(x.length, y.length);
		assertTrue(x.length >= 5);
		assertEquals(x[0], x[x.length - 1]);
		assertEquals(y[0], y[y.length - 1]);
		int minX = 999, maxX = 0, minY = 999, maxY = 0;
		for (int p = 0; p < x.length; p++) {
			minX = Math.min(minX, x[p]);
			maxX = Math.max(maxX, x[p]);
			minY = Math.min(minY, y[p]);
			maxY = Math.max(maxY, y[p]);
		}
		float s = v.scale;
		assertEquals(w * .2f / s - v.offsetX, minX, 2);
		assertEquals(w * .4f / s - v.offsetX, maxX, 2);
		assertEquals(h * .2f / s - v.offsetY, minY, 2);
		assertEquals(h * .4f / s - v.offsetY, maxY, 2);
	}

	@Test
	public void longPressCyclesFramesUntilRelease() {
		EditActivity e = edit(burst(6, i -> 0, 100));
		EditView v = e.editView;
		float w = v.getWidth(), h = v.getHeight();
		// Right half: forward, one frame each 500 ms while held.
		time = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, w * .75f, h / 2);
		idleFor(1000);
		await(() -> e.currentIndex == 1);
		touch(v, MotionEvent.ACTION_UP, w * .75f, h / 2);
		idle();
		CaptureTest.sleep(700);
		idle();
		assertEquals(1, e.currentIndex);
		assertEquals("2/6", e.frameLabel.getText().toString());
		assertEquals(1, ok(e).getIntExtra("RefFrameIndex", -1));
		// Left half: backward, wrapping from the first frame to the last.
		time = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, w * .25f, h / 2);
		idleFor(1000);
		await(() -> e.currentIndex == 0);
		await(() -> e.currentIndex == 5);
		touch(v, MotionEvent.ACTION_UP, w * .25f, h / 2);
		idle();
	}

	@Test
	public void antiShakeAlignsSteadyBurstAndRefusesWildOne() {
		// The scene moves 8 sensor pixels (9 working pixels) a frame.
		EditActivity e = edit(burst(6, i -> 8 * i, 100));
		assertFalse(ShadowToast.showedToast(MOTION));
		int[] f = new int[420 * 560];
		ImageManager.getDisplayBuffer(5, f);
		int changed = 0;
		for (int p = 0; p < f.length; p++)
			if (f[p] != e.frameBuffer.samples[p])
				changed++;
		// Only the square (and what it covered) differs.
		assertTrue("changed " + changed, changed < 10000);

		edit(burst(6, i -> 150 * (i & 1), 100));
		assertTrue(ShadowToast.showedToast(MOTION));
	}

	@Test
	public void savedAnimationClosesOnlyTheOpenEditScreen() {
		EditActivity left = edit(burst(6, i -> 0, 100));
		controller.pause().stop().destroy();
		EditActivity e = edit(burst(6, i -> 0, 100));
		// SaveTask's broadcast
		LocalBroadcastManager.getInstance(e).sendBroadcast(new Intent("FinishEditActivity"));
		idle();
		assertTrue(e.isFinishing());
		assertFalse(left.isFinishing());
	}

	@Test
	public void darkBurstWarnsLightTooLow() {
		Intent i = burst(6, p -> 0, 10);
		assertFalse(i.getBooleanExtra("FrameBrightnessOK", true));
		edit(i);
		assertTrue(ShadowToast.showedToast("Light level too low.\nAnti-shake is NOT applied."));
	}
}
