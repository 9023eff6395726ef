package com.application.fotodanz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.application.common.CropFrameView;
import com.application.common.ImageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Job 3: the capture screen records a burst from the camera and opens the edit screen. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	/** The sensor size the capture screen picks from ShadowCamera's preview sizes (640x480). */
	static final int SW = 640, SH = 480;

	/**
	 * An NV21 sensor frame: blocky noise that never repeats, the whole scene moved left by shift, a
	 * bright 48-pixel square at (sx, 200) unless sx < 0; luma scaled by light percent.
	 */
	static byte[] frame(int shift, int sx, int light) {
		byte[] f = new byte[SW * SH * 3 / 2];
		Arrays.fill(f, SW * SH, f.length, (byte) 128);
		for (int y = 0; y < SH; y++)
			for (int x = 0; x < SW; x++) {
				int h = ((x + shift) >> 2) * 73856093 ^ (y >> 2) * 19349663;
				h ^= h >>> 13;
				h *= 0x5bd1e995;
				h ^= h >>> 15;
				int v = 30 + (h & 0xbf);
				if (x >= sx && x < sx + 48 && y >= 200 && y < 248)
					v = 255;
				f[y * SW + x] = (byte) (v * light / 100);
			}
		return f;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Idles the main looper until done holds (background tasks and real Timers), up to 15 s. */
	static void await(BooleanSupplier done) {
		long end = System.nanoTime() + 15_000_000_000L;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.nanoTime() < end);
			idle();
			sleep(10);
		}
	}

	/** Waits until the AsyncTasks started so far have run, onPostExecute included. */
	static void drainTasks() {
		boolean[] done = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				done[0] = true;
			}
		}.execute();
		await(() -> done[0]);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The record button starts the countdown; auto focus starts the recording; frames go to the
	 * preview callback 70 ms apart (the callback keeps frames 65 ms apart in real time); returns the capture screen once the frames are recorded.
	 */
	static CaptureActivity record(int frames, int light) {
		CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		idle();
		ShadowCamera cam = shadowOf(a.camera);
		a.recordButton.performClick();
		await(cam::hasRequestedAutoFocus);
		cam.invokeAutoFocusCallback(true, a.camera);
		idleFor(300);
		await(a.recording::get);
		for (int i = 0; i < frames; i++) {
			sleep(70);
			cam.invokePreviewCallback(frame(0, 100 + 40 * i, light));
		}
		return a;
	}

	@Test
	public void recordedBurstOpensEditScreenWith420x560Frames() {
		CaptureActivity a = record(8, 100);
		assertEquals(8, a.frameCount);
		a.recordButton.performClick();
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		Intent i = started[0];
		assertEquals(EditActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(7, i.getIntExtra("FrameCount", 0));
		assertEquals(3000 / 7, i.getIntExtra("FrameDelay", 0));
		assertTrue(i.getBooleanExtra("FrameBrightnessOK", false));

		EditActivity e = Robolectric.buildActivity(EditActivity.class, i).setup().get();
		drainTasks();
		assertEquals(420, e.frameBuffer.width);
		assertEquals(560, e.frameBuffer.height);
		// Only the square moves: the last frame differs from the first in a small part.
		int[] last = new int[420 * 560];
		ImageManager.getDisplayBuffer(6, last);
		int changed = 0;
		for (int p = 0; p < last.length; p++)
			if (last[p] != e.frameBuffer.samples[p])
				changed++;
		assertTrue("changed " + changed, changed > 2000 && changed < 20000);
		assertFalse(ShadowToast.showedToast("Too much motion detected.\nAnti-shake is NOT applied."));
	}

	@Test
	public void burstOfFourFramesIsDropped() {
		CaptureActivity a = record(4, 100);
		a.recordButton.performClick();
		idleFor(1000);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(0, a.frameCount);
		assertFalse(a.recording.get());
	}

	@Test
	public void timingLongPressAndCameraSwitchControls() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, front);
		ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class).setup();
		CaptureActivity a = c.get();
		idle();
		a.findViewById(R.id.Capture_Btn_SwitchCamera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, a.findViewById(R.id.Capture_Img_CameraState).getVisibility());
		// the new camera previews on the surface that is already there
		SurfaceView live = (SurfaceView) a.findViewById(R.id.Capture_LiveView_SurfaceView);
		assertSame(live.getHolder(), shadowOf(a.camera).getPreviewDisplay());
		assertTrue(shadowOf(a.camera).isPreviewing());
		// leaving and coming back keeps one crop guide
		c.pause().stop().restart().start().resume();
		idle();
		ViewGroup middle = (ViewGroup) a.findViewById(R.id.Capture_MiddleArea_Layout);
		int guides = 0;
		for (int i = 0; i < middle.getChildCount(); i++)
			guides += middle.getChildAt(i) instanceof CropFrameView ? 1 : 0;
		assertEquals(1, guides);

		long t = SystemClock.uptimeMillis();
		a.findViewById(R.id.Capture_Btn_Timing).dispatchTouchEvent(
				MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(5000, a.recordTimeMs);
		assertEquals("Record time set to 5 seconds", ShadowToast.getTextOfLatestToast());
		// While recording, a long press on the preview switches back.
		a.recordButton.performClick();
		a.findViewById(R.id.Capture_View_GestureListener).dispatchTouchEvent(
				MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		idleFor(1000);
		assertEquals(3000, a.recordTimeMs);
	}
}
