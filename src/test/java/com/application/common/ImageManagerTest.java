/*
 * Drives ImageManager's capture pipeline on made-up camera frames and checks what it produces.
 * Each test builds NV21 preview frames with nv21 from a texture function. It feeds them through
 * capture in the capture screen's call order, then reads frames back with display or preview.
 * ImageManager is called only through static methods, so every test that reads frames first runs
 * capture on its own burst. The GIF results are read back with GifCodecTest's open and shown
 * helpers.
 */
package com.application.common;

import static com.application.common.GifCodecTest.open;
import static com.application.common.GifCodecTest.shown;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BiPredicate;
import java.util.function.IntBinaryOperator;
import java.util.function.IntUnaryOperator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The capture core's rules: light check, anti-shake, animation, filters, scaling. */
@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {

	/** NV21 preview frames 360 x 270 (sensor landscape): upright 270 x 360, half the 540 x 720 working size. */
	static final int SW = 360, SH = 270, OW = 420, OH = 560;

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Smooth random texture, luma about 50..200. */
	static IntBinaryOperator texture(long seed) {
		// Fills a 60 x 60 grid with random control values in 50..199, since nextInt(150) gives
		// 0..149; the same seed always gives the same grid, so each burst can be repeated.
		int[][] g = new int[60][60];
		Random r = new Random(seed);
		for (int[] row : g)
			for (int i = 0; i < 60; i++)
				row[i] = 50 + r.nextInt(150);
		// Bilinear interpolation over 12 px cells: the four surrounding grid values are weighted
		// by distance, and the sum is divided by 144 (12 x 12). For x = 18, gx = 1 and fx = 6, so
		// columns 1 and 2 count equally. Being a weighted mean, the result stays within 50..199.
		// Coordinates must stay below 708 (59 cells of 12), or gx + 1 runs off the grid.
		return (x, y) -> {
			int gx = x / 12, gy = y / 12, fx = x % 12, fy = y % 12;
			return ((g[gy][gx] * (12 - fx) + g[gy][gx + 1] * fx) * (12 - fy) + (g[gy + 1][gx] * (12 - fx) + g[gy + 1][gx + 1] * fx) * fy) / 144;
		};
	}

	/** A frame whose upright picture (back camera held upright) has luma l(x, y); tint colours it. */
	static byte[] nv21(IntBinaryOperator l, int tint) {
		// NV21 layout: a full luma plane of SW x SH bytes, then one interleaved chroma plane at
		// half resolution both ways, SW x SH / 2 bytes.
		byte[] f = new byte[SW * SH * 3 / 2];
		for (int y = 0; y < SH; y++)
			for (int x = 0; x < SW; x++) {
				// Sensor pixel (x, y) takes the upright picture's pixel (SH - 1 - y, x), so the
				// upright image is 270 wide and 360 tall.
				f[y * SW + x] = (byte) l.applyAsInt(SH - 1 - y, x);
				// One chroma pair per 2 x 2 block, at the block's top-left pixel: the first byte
				// varies with x, the second with y, both around the neutral 128. With tint 90 the
				// first byte runs from 83 at x = 0 to about 172; with tint 0 both stay 128.
				if (y % 2 == 0 && x % 2 == 0) {
					f[SW * SH + y / 2 * SW + x] = (byte) (128 + tint * (x - SW / 2) / SW);
					f[SW * SH + y / 2 * SW + x + 1] = (byte) (128 + tint * (y - SH / 2) / SH);
				}
			}
		return f;
	}

	/** CaptureActivity's and CaptureProcessTask's calls; the last recorded frame is dropped. Gives the light verdict. */
	static boolean capture(byte[]... frames) {
		ImageManager.load();
		ImageManager.init(0);
		ImageManager.alloc(frames.length + 5);
		for (int i = 0; i < frames.length; i++)
			ImageManager.addImageYUVtoARGB(i, frames[i], SW, SH);
		ImageManager.endAddFrames(frames.length);
		ImageManager.initProcessor();
		// Only the processed indices 0..n-2 are read back by display in these tests.
		for (int i = 0; i < frames.length - 1; i++)
			ImageManager.process(i, true);
		return ImageManager.releaseProcessor();
	}

	/**
	 * Every frame here fills the whole display, so the properties must read offset 0, 0 and size
	 * OW x OH; the buffer holds OW x OH ARGB pixels, row by row.
	 */
	static int[] display(int i) {
		int[] p = new int[4], b;
		ImageManager.getDisplayProperties(p);
		assertArrayEquals(new int[] { 0, 0, OW, OH }, p);
		ImageManager.getDisplayBuffer(i, b = new int[OW * OH]);
		return b;
	}

	/**
	 * Mean absolute difference of the green channel (bits 8..15) per pixel: 0 for equal buffers,
	 * at most 255.
	 */
	static double diff(int[] a, int[] b) {
		double s = 0;
		for (int i = 0; i < a.length; i++)
			s += Math.abs((a[i] >> 8 & 255) - (b[i] >> 8 & 255));
		return s / a.length;
	}

	@Test
	public void antiShakeAlignsASteadilyShiftedBurstToTheReferenceFrame() {
		IntBinaryOperator t = texture(1);
		byte[][] f = new byte[6][];
		// Frame k is the texture shifted by (20 + 3k, 20 + 2k), so each frame moves 3 px across
		// and 2 px down against the one before; the reference, frame 2, is shifted by (26, 24).
		for (int k = 0; k < 6; k++) {
			int dx = 20 + 3 * k, dy = 20 + 2 * k;
			f[k] = nv21((x, y) -> t.applyAsInt(x + dx, y + dy), 0);
		}
		assertTrue(capture(f));
		ImageManager.setRefFrame(2);
		// With false the call answers false and frame 0 still differs from the reference by a mean
		// above 10; only with true are all five processed frames within 2 of frame 2.
		assertFalse(ImageManager.estimateMotionFrames(false));
		assertTrue(diff(display(2), display(0)) > 10);
		assertTrue(ImageManager.estimateMotionFrames(true));
		for (int k = 0; k < 5; k++)
			assertTrue(k + ": " + diff(display(2), display(k)), diff(display(2), display(k)) < 2);
	}

	@Test
	public void antiShakeRefusesWildMotionAndKeepsNoShift() {
		byte[][] f = new byte[6][];
		// Each frame has its own texture seed, so no shift lines one up with another; the call
		// must answer false and leave frame 3's pixels exactly as they were.
		for (int k = 0; k < 6; k++)
			f[k] = nv21(texture(10 + k), 0);
		assertTrue(capture(f));
		int[] before = display(3);
		assertFalse(ImageManager.estimateMotionFrames(true));
		assertArrayEquals(before, display(3));
	}

	@Test
	public void darkBurstFailsTheLightCheck() {
		IntBinaryOperator t = texture(2);
		// Dividing by 8 brings the 50..199 texture down to about 6..24.
		byte[] dark = nv21((x, y) -> t.applyAsInt(x, y) / 8, 0);
		assertFalse(capture(dark, dark, dark, dark, dark, dark));
	}

	static final int SQ = 235;	// the moving square's luma, brighter than the texture

	/** The square's mean x in output pixels, -1 when none. */
	static int squareX(int[] s) {
		// Green above 220 marks the square: its 235 passes, while the animation test's background
		// tops out at 199 * 3 / 4 + 20 = 169.
		long sum = 0, n = 0;
		for (int i = 0; i < s.length; i++)
			if ((s[i] >> 8 & 255) > 220) {
				sum += i % OW;
				n++;
			}
		return n == 0 ? -1 : (int) (sum / n);
	}

	static final java.awt.Polygon REGION = new java.awt.Polygon(new int[] { 10, 90, 170, 170, 10 }, new int[] { 110, 60, 110, 170, 170 }, 5);

	String animate(int playback, boolean unpurchased) throws Exception {
		MotionRegion r = new MotionRegion();
		r.dataX = new short[] { 10, 90, 170, 170, 10 };
		r.dataY = new short[] { 110, 60, 110, 170, 170 };
		String out = new File(tmp.getRoot(), playback + "" + unpurchased).getPath();
		assertTrue(ImageManager.generateAnimation(out, "g1", "1.0", null, new int[] { 0 }, 1, 2, 2,
				new MotionRegion[] { r }, playback, 80, false, unpurchased));
		return out;
	}

	@Test
	public void animationKeepsTheOutsideStillAndMovesTheInsideInEachOrderWithWatermark() throws Exception {
		IntBinaryOperator t = texture(3);
		byte[][] f = new byte[6][];
		for (int k = 0; k < 6; k++) {	// a 20 px square moving right by 12 px (24 output px) a frame; the light flickers
			int sx = 40 + 12 * k, lift = 4 * k;
			// Outside the square the texture is dimmed to three quarters and raised by 4 per
			// frame, so every frame differs everywhere; a background that stays equal across the
			// GIF frames shows it comes from one frame.
			f[k] = nv21((x, y) -> x >= sx && x < sx + 20 && y >= 100 && y < 120 ? SQ : t.applyAsInt(x, y) * 3 / 4 + lift, 0);
		}
		capture(f);
		// Expected source order for playback 0, 1 and 2: forward, forward then back without
		// repeating the ends, and reversed.
		int[][] orders = { { 0, 1, 2, 3, 4 }, { 0, 1, 2, 3, 4, 3, 2, 1 }, { 4, 3, 2, 1, 0 } };
		for (int pm = 0; pm < 3; pm++) {
			GIFDecoder d = open(new GIFDecoder(), animate(pm, false));
			assertEquals(orders[pm].length, d.getFramesCount());
			assertEquals(80, d.getDelayTime());
			assertEquals("g1 1.0", d.getGUID() + " " + d.getBuild());
			int[] s0 = shown(d, 0);
			for (int i = 0; i < orders[pm].length; i++) {
				int[] s = shown(d, i);
				// The square's mean column must be 40 + 24 per source index, within 3; for
				// playback 2 the first GIF frame shows index 4, about 136.
				assertEquals(pm + "/" + i, 40 + 24 * orders[pm][i], squareX(s), 3);
				// A pixel counts as outside only when the 3 x 3 block around it misses the region,
				// so pixels on the border are not compared.
				for (int k = 0; k < s.length; k++)
					if (!REGION.intersects(k % OW - 1, k / OW - 1, 3, 3))
						assertEquals(s0[k], s[k]);
			}
			d.destroy();
		}
		int[] plain = shown(open(new GIFDecoder(), animate(0, false)), 0);
		int[] marked = shown(open(new GIFDecoder(), animate(0, true)), 0);
		int n = 0;
		// Green differences above 30 may appear only from column 250 and row 500 on, the lower
		// right of the 420 x 560 output, and there must be more than 200.
		for (int k = 0; k < plain.length; k++)
			if (Math.abs((plain[k] >> 8 & 255) - (marked[k] >> 8 & 255)) > 30) {
				assertTrue(k % OW >= 250 && k / OW >= 500);
				n++;
			}
		assertTrue(n > 200);
	}

	/**
	 * getAsDouble throws on an empty array.
	 */
	static double m(int[] p, IntUnaryOperator f) {
		return Arrays.stream(p).map(f).average().getAsDouble();
	}

	static int r(int c) { return c >> 16 & 255; }
	static int g(int c) { return c >> 8 & 255; }
	static int b(int c) { return c & 255; }
	static int luma(int c) { return (r(c) * 3 + g(c) * 6 + b(c)) / 10; }
	static int chroma(int c) { return Math.max(r(c), Math.max(g(c), b(c))) - Math.min(r(c), Math.min(g(c), b(c))); }
	static final IntUnaryOperator R = c -> r(c), B = c -> b(c), L = c -> luma(c), C = c -> chroma(c), WARMTH = c -> r(c) - b(c);
	/**
	 * The mean of the 0/1 flags is 0 only when every pixel has equal red, green and blue.
	 */
	static boolean grey(int[] p) { return m(p, c -> r(c) == g(c) && g(c) == b(c) ? 0 : 1) == 0; }
	/**
	 * Sum of luma steps between row-major neighbours, including each row's end to the next row's
	 * start; blurring lowers it, sharpening raises it.
	 */
	static double edges(int[] p) {
		double s = 0;
		for (int i = 1; i < p.length; i++)
			s += Math.abs(luma(p[i]) - luma(p[i - 1]));
		return s;
	}

	static int[] preview(int mode, int premiumMode, int... filters) {
		int[] p = new int[2];
		ImageManager.getFilteredFrameProperties(0, p);
		int[] px = new int[p[0] * p[1]];
		assertTrue(ImageManager.previewColorFilter(px, filters, filters.length, mode, premiumMode, null));
		return px;
	}

	static void check(int[] o, int id, String name, BiPredicate<int[], int[]> rule) {
		assertTrue(name, rule.test(o, preview(2, 2, id)));
	}

	@Test
	public void eachFilterChangesThePreviewAsItsNameSays() {
		byte[] f = nv21(texture(4), 90);
		capture(f, f, f);
		// Filter 0 must give exactly the displayed frame, which makes o the baseline for every
		// rule; c is the centre pixel, which focus and vignette must leave unchanged.
		int[] o = preview(2, 2, 0);
		int c = OH / 2 * OW + OW / 2;
		assertArrayEquals(display(0), o);
		check(o, 1, "black and white", (a, p) -> grey(p) && !Arrays.equals(a, p));
		check(o, 2, "warm", (a, p) -> m(p, R) > m(a, R) + 10 && m(p, B) < m(a, B) - 10);
		check(o, 3, "cool", (a, p) -> m(p, B) > m(a, B) + 10 && m(p, R) < m(a, R) - 10);
		check(o, 4, "sepia", (a, p) -> m(p, x -> r(x) >= g(x) && g(x) >= b(x) ? 0 : 1) == 0 && m(p, WARMTH) > 20);
		check(o, 5, "saturation", (a, p) -> m(p, C) > m(a, C) * 1.3);
		check(o, 6, "tone curve", (a, p) -> m(p, x -> Math.abs(luma(x) - 128)) > m(a, x -> Math.abs(luma(x) - 128)) + 5);
		check(o, 7, "vintage", (a, p) -> m(p, C) < m(a, C) && m(p, WARMTH) > m(a, WARMTH) + 10);
		check(o, 8, "soft", (a, p) -> edges(p) < edges(a) * 0.97 && m(p, L) > m(a, L));
		check(o, 9, "focus", (a, p) -> p[c] == a[c] && edges(p) < edges(a) * 0.9);
		check(o, 10, "vignette", (a, p) -> p[c] == a[c] && luma(p[0]) < luma(a[0]) * 0.8);
		check(o, 11, "sobel", (a, p) -> grey(p) && m(p, L) < m(a, L) / 2);
		check(o, 12, "HDR", (a, p) -> edges(p) > edges(a) * 1.2);
		check(o, 13, "cartoon", (a, p) -> Arrays.stream(p).distinct().count() * 4 < Arrays.stream(a).distinct().count());
		check(o, 14, "old film sepia", (a, p) -> m(p, WARMTH) > m(a, WARMTH) + 20);
		check(o, 15, "old film black and white", (a, p) -> grey(p) && !Arrays.equals(a, p));
		// mode drives the regular filter, premiumMode the premium one
		assertTrue(m(preview(3, 2, 2), R) > m(preview(0, 2, 2), R) + 10);
		assertTrue(luma(preview(2, 3, 10)[0]) < luma(preview(2, 0, 10)[0]));
	}

	@Test
	public void scaleAnimationMeetsTheLimitOrAnswersErr() throws Exception {
		String src = new File(tmp.getRoot(), "big.gif").getPath();
		// Three 200 x 150 frames of random full-range colours compress badly, which pushes the
		// source above the 20000-byte limit.
		Random rnd = new Random(5);
		GIFEncoder e = new GIFEncoder();
		e.initEncoder();
		e.startEncoding(src);
		for (int k = 0; k < 3; k++)
			e.addFrame(200, 150, rnd.ints(200 * 150).toArray(), 0, 0);
		e.finish("g", "1");
		long size = new File(src).length();
		// The copy must fit the byte limit and keep the frame count and GUID, with narrower
		// frames.
		String out = ImageManager.scaleAnimation(src, "small", 20000);
		assertEquals(tmp.getRoot() + "/temp/small.gif", out);
		assertTrue(size > 20000 && new File(out).length() <= 20000);
		GIFDecoder d = open(new GIFDecoder(), out);
		assertEquals(3, d.getFramesCount());
		assertEquals("g", d.getGUID());
		assertTrue(d.getFrame(0).width < 200);
		d.destroy();

		// An unreachable 50-byte limit and a file that is not a GIF both answer a string starting
		// "ERR: ", the second followed by a message.
		assertTrue(ImageManager.scaleAnimation(src, "tiny", 50).startsWith("ERR: "));
		File txt = tmp.newFile("note.gif");
		Files.write(txt.toPath(), "not a picture".getBytes());
		String err = ImageManager.scaleAnimation(txt.getPath(), "x", 20000);
		assertTrue(err, err.startsWith("ERR: ") && err.length() > 5);
	}
}
