/*
 * Tests write GIF and APNG files into a temporary folder, open them through the decoders and
 * compare the pixels the player would show for each frame. Some files come from the library's
 * GIFEncoder. Others are assembled byte by byte with image, gce, chunk, rgba and fctl, so that
 * palettes, transparency, disposal, interlace and APNG blend modes are set exactly. shown copies a
 * frame's rectangle onto a copy of frame 0, so each frame's samples must already hold its
 * composited area. The last test feeds frames into ImageStorage and checks the stored copies and
 * the copies turned left.
 */
package com.application.common;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.IntStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native GIF writer, the GIF and APNG readers and the frame storage, as the album's player uses them. */
@RunWith(RobolectricTestRunner.class)
public class GifCodecTest {

	/**
	 * Opaque ARGB colours. W by H is the size of the encoded sample.
	 */
	static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff, MAGENTA = 0xffff00ff;
	static final int W = 40, H = 30;

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * init must come before open. The path is the assertion message if open fails.
	 */
	static <D extends GenericDecoder> D open(D d, String path) {
		d.init();
		assertTrue(path, d.open(path));
		return d;
	}

	/** What the player shows for frame i: the frame's area drawn over frame 0. */
	static int[] shown(GenericDecoder d, int i) {
		// clone keeps frame 0's samples untouched. Row y of f lands at canvas row f.y + y, from
		// column f.x. For example, the 3 x 2 frame at (5, 7) fills indices 285 to 287 and 325 to
		// 327.
		int[] c = d.getFrame(0).samples.clone();
		int w = d.getFrame(0).width;
		FrameMetrics f = d.getFrame(i);
		for (int y = 0; y < f.height; y++)
			System.arraycopy(f.samples, y * f.width, c, (f.y + y) * w + f.x, f.width);
		return c;
	}

	static int[] at(int[] s, int... i) {
		return Arrays.stream(i).map(k -> s[k]).toArray();
	}

	/**
	 * The cast keeps the low 8 bits, so b(255) yields -1.
	 */
	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	/**
	 * Red is the column times 6, green is the row times 8 and blue is fixed at 0x40. For example,
	 * i = 41 (row 1, column 1) gives 0xff060840. The maxima are 234 and 232, so no channel spills
	 * into the next.
	 */
	static int grad(int i) {
		return 0xff000040 | (i % W * 6) << 16 | (i / W * 8) << 8;
	}

	/** 40 x 30 frame 0 of 1200 colours, a 3 x 2 frame at (5, 7), a 1 x 2 frame in the last column. */
	String encodeSample(String name) throws Exception {
		String path = tmp.newFile(name).getPath();
		int[] f0 = IntStream.range(0, W * H).map(GifCodecTest::grad).toArray();
		GIFEncoder e = new GIFEncoder();
		e.initEncoder();
		e.startEncoding(path);
		e.setDelay(120);
		assertTrue(e.addFrame(W, H, f0, 0, 0));
		assertTrue(e.addFrame(3, 2, new int[] { RED, GREEN, BLUE, WHITE, GREEN, RED }, 5, 7));
		assertTrue(e.addFrame(1, 2, new int[] { BLUE, BLUE }, W - 1, H - 2));
		assertTrue(e.finish("guid-1", "2.0"));
		return path;
	}

	@Test
	public void encodedGifDecodesWithOffsetsPixelsDelayAndTagsAndIsRestamped() throws Exception {
		String path = encodeSample("a.gif");
		GIFDecoder d = open(new GIFDecoder(), path);
		assertEquals(3, d.getFramesCount());
		assertEquals(120, d.getDelayTime());
		assertEquals("guid-1 2.0", d.getGUID() + " " + d.getBuild());
		int[] p = new int[4];
		d.getFrameProps(0, p);
		assertArrayEquals(new int[] { 0, 0, W, H }, p);
		int[] s0 = shown(d, 0), s1 = shown(d, 1), s2 = shown(d, 2);
		// k steps through 0, 8 and 16, checking blue, green and red. Alpha is not compared.
		for (int i = 0; i < W * H; i++)	// 1200 colours reduced to a palette stay close
			for (int k = 0; k < 24; k += 8)
				assertTrue(Math.abs((s0[i] >> k & 255) - (grad(i) >> k & 255)) <= 16);
		assertArrayEquals(new int[] { RED, GREEN, BLUE }, Arrays.copyOfRange(s1, 7 * W + 5, 7 * W + 8));
		assertArrayEquals(new int[] { WHITE, GREEN, RED }, Arrays.copyOfRange(s1, 8 * W + 5, 8 * W + 8));
		// Row 6, column 5 is just above the 3 x 2 frame, so it keeps frame 0's colour.
		assertEquals(s0[6 * W + 5], s1[6 * W + 5]);
		// (H - 2) * W + W - 1 = 28 * 40 + 39 = 1159, the last column of row 28.
		assertEquals(BLUE, s2[(H - 2) * W + W - 1]);
		assertEquals(BLUE, s2[(H - 1) * W + W - 1]);
		assertEquals(s0[7 * W + 5], s2[7 * W + 5]);	// each later frame is shown over frame 0
		d.destroy();

		// GifShareTask's stamp: a new guid, the build and the frames kept
		GIFEncoder e = new GIFEncoder();
		e.initEncoder();
		// The source and the target are the same path, so the reopened file must carry guid-2.
		assertTrue(e.writeInfo("guid-2", tmp.newFolder("t").getPath(), path));
		d = open(new GIFDecoder(), path);
		assertEquals("guid-2 2.0", d.getGUID() + " " + d.getBuild());
		assertEquals(3, d.getFramesCount());
		assertArrayEquals(s2, shown(d, 2));
		d.destroy();

		// noise of 16 colours fills the LZW table many times over and comes back exact
		int[] noise = new Random(7).ints(128 * 128, 0, 16).map(v -> 0xff000000 | v * 0x111111).toArray();
		e = new GIFEncoder();
		e.initEncoder();
		e.startEncoding(path);
		e.addFrame(128, 128, noise, 0, 0);
		e.finish(null, null);
		d = open(new GIFDecoder(), path);
		assertArrayEquals(noise, d.getFrame(0).samples);
		d.destroy();
	}

	/** GIF image data at code size 2, a clear code before every second index so that codes stay 3 bits. */
	static void image(ByteArrayOutputStream o, int x, int y, int w, int h, int flags, byte[] lct, int... idx) {
		// 0x2c starts an image descriptor. Each of x, y, w and h is written as a low byte with a
		// zero high byte, so each must be below 256.
		o.writeBytes(b(0x2c, x, 0, y, 0, w, 0, h, 0, flags));
		o.writeBytes(lct);
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		int acc = 0, bits = 0;
		for (int i = 0; i <= idx.length; i++)
			for (int code : i == idx.length ? new int[] { 5 } : i % 2 == 0 ? new int[] { 4, idx[i] } : new int[] { idx[i] }) {
				acc |= code << bits;
				// Codes are packed from the least significant bit, as GIF requires. Each full byte
				// is written and then shifted out of acc.
				for (bits += 3; bits >= 8; bits -= 8, acc >>= 8)
					d.write(acc);
			}
		// Leftover bits go out zero-padded in one last byte.
		if (bits > 0)
			d.write(acc);
		// 2 is the minimum code size. All data goes in one sub-block, whose length byte limits it
		// to 255 bytes, and a zero byte ends the data.
		o.writeBytes(b(2, d.size()));
		o.writeBytes(d.toByteArray());
		o.write(0);
	}

	static void gce(ByteArrayOutputStream o, int disposal, int trans, int delayCs) {
		// The packed byte holds the disposal in bits 2 to 4 and the transparency flag in bit 0. A
		// negative trans clears the flag and writes index 0. The delay is in hundredths of a
		// second, so 7 reads back as 70.
		o.writeBytes(b(0x21, 0xf9, 4, disposal << 2 | (trans >= 0 ? 1 : 0), delayCs, 0, Math.max(trans, 0), 0));
	}

	@Test
	public void gifFromElsewhereCompositesPalettesTransparencyDisposalAndInterlace() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes("GIF89a".getBytes());
		// A 4 x 4 screen. Flags 0x81 give a global table of 4 colours (red, green, blue, white),
		// then background index 0 and aspect 0.
		o.writeBytes(b(4, 0, 4, 0, 0x81, 0, 0, 255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 255));
		image(o, 0, 0, 4, 4, 0x40, new byte[0], 0, 0, 0, 0, 2, 2, 2, 2, 1, 1, 1, 1, 3, 3, 3, 3);	// interlaced rows 0, 2, 1, 3
		gce(o, 1, 0, 7);
		// The local colours are black, black, yellow and magenta. Index 0 is transparent, so pixel
		// (1, 1) keeps what lies under it.
		image(o, 1, 1, 2, 2, 0x81, b(0, 0, 0, 0, 0, 0, 255, 255, 0, 255, 0, 255), 0, 1, 2, 3);	// local palette, 0 transparent
		gce(o, 3, -1, 0);	// restore to previous
		image(o, 0, 0, 1, 1, 0, new byte[0], 2);
		gce(o, 2, -1, 0);	// restore to background
		image(o, 3, 3, 1, 1, 0, new byte[0], 1);
		image(o, 0, 3, 1, 1, 0, new byte[0], 0);
		o.write(0x3b);
		File f = tmp.newFile("e.gif");
		Files.write(f.toPath(), o.toByteArray());

		APNGDecoder a = new APNGDecoder();
		a.init();
		// The APNG reader rejects a GIF file.
		assertFalse(a.open(f.getPath()));
		a.destroy();
		GIFDecoder d = open(new GIFDecoder(), f.getPath());
		assertEquals(5, d.getFramesCount());
		assertEquals(70, d.getDelayTime());
		assertNull(d.getGUID());
		assertNull(d.getBuild());
		// Interlaced rows arrive as 0, 2, 1, 3. Column 0 reads red, green, blue, white only if the
		// decoder puts each row back in place.
		assertArrayEquals(new int[] { RED, GREEN, BLUE, WHITE }, at(shown(d, 0), 0, 4, 8, 12));
		// Index 5 is transparent and shows the green of row 1. Index 6 is black, index 9 is yellow
		// and index 10 is magenta.
		assertArrayEquals(new int[] { GREEN, 0xff000000, 0xffffff00, MAGENTA }, at(shown(d, 1), 5, 6, 9, 10));
		assertArrayEquals(new int[] { BLUE, MAGENTA }, at(shown(d, 2), 0, 10));
		// Frame 2's restore-to-previous brings pixel 0 back to red. Frame 3 paints index 15 green.
		assertArrayEquals(new int[] { RED, GREEN, MAGENTA }, at(shown(d, 3), 0, 15, 10));
		// Frame 3's restore-to-background clears index 15 before frame 4 paints index 12. Magenta
		// stays because frame 1 is never disposed.
		assertArrayEquals(new int[] { RED, MAGENTA }, at(shown(d, 4), 12, 10));
		assertNotEquals(GREEN, shown(d, 4)[15]);
		d.destroy();
	}

	static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
		// The CRC covers the type and the data but not the length, as PNG defines.
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		o.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		o.writeBytes(type.getBytes());
		o.writeBytes(data);
		o.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** Deflated RGBA rows, every row after the first with PNG's "up" filter; after a 4-byte sequence number when seq >= 0. */
	static byte[] rgba(int seq, int w, int... argb) {
		// Each row is a filter byte plus 4 bytes per pixel. The 1024-byte z buffer must hold the
		// whole deflated output.
		byte[] raw = new byte[argb.length / w * (4 * w + 1)], z = new byte[1024];
		for (int i = 0, k = 0; i < argb.length; i++) {
			if (i % w == 0)
				raw[k++] = (byte) (i == 0 ? 0 : 2);
			// Shifts 16, 8, 0 and 24 emit R, G, B, A. The up filter subtracts the pixel above, and
			// the byte cast keeps the result modulo 256.
			for (int c : new int[] { 16, 8, 0, 24 })
				raw[k++] = (byte) ((argb[i] >> c) - (i < w ? 0 : argb[i - w] >> c));
		}
		Deflater def = new Deflater();
		def.setInput(raw);
		def.finish();
		int n = def.deflate(z);
		// With a negative seq, the 4 leading bytes are dropped, as IDAT carries no sequence
		// number.
		return Arrays.copyOfRange(ByteBuffer.allocate(n + 4).putInt(seq).put(z, 0, n).array(), seq < 0 ? 4 : 0, n + 4);
	}

	static byte[] fctl(int seq, int w, int h, int x, int y, int dispose, int blend) {
		// The delay is 1 / 10 s, which getDelayTime reports as 100.
		return ByteBuffer.allocate(26).putInt(seq).putInt(w).putInt(h).putInt(x).putInt(y).putShort((short) 1)
				.putShort((short) 10).put((byte) dispose).put((byte) blend).array();
	}

	@Test
	public void apngCompositesDisposeAndBlendOps() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes(b(0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'));
		// 4 x 4, bit depth 8, colour type 6 (RGBA), with default compression, filter and no
		// interlace.
		chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(4).putInt(4).put(b(8, 6, 0, 0, 0)).array());
		// 3 frames, 0 plays.
		chunk(o, "acTL", ByteBuffer.allocate(8).putInt(3).putInt(0).array());
		chunk(o, "tEXt", "guid\0apng-guid".getBytes());
		int[] red = new int[16];
		Arrays.fill(red, RED);
		chunk(o, "fcTL", fctl(0, 4, 4, 0, 0, 0, 0));
		chunk(o, "IDAT", rgba(-1, 4, red));
		chunk(o, "fcTL", fctl(1, 2, 2, 1, 1, 2, 1));	// dispose to previous, blend over
		// Sequence 2 follows fcTL 1. The pixels are fully transparent, blue, half-alpha green and
		// blue.
		chunk(o, "fdAT", rgba(2, 2, 0, BLUE, 0x8000ff00, BLUE));
		chunk(o, "fcTL", fctl(3, 1, 1, 0, 0, 0, 0));
		chunk(o, "fdAT", rgba(4, 1, WHITE));
		chunk(o, "IEND", new byte[0]);
		File f = tmp.newFile("a.png");
		Files.write(f.toPath(), o.toByteArray());

		APNGDecoder d = open(new APNGDecoder(), f.getPath());
		assertEquals(3, d.getFramesCount());
		assertEquals(100, d.getDelayTime());
		assertEquals("apng-guid", d.getGUID());
		assertArrayEquals(red, shown(d, 0));
		int[] s1 = shown(d, 1), s2 = shown(d, 2);
		// Index 5 is fully transparent and blended over red, so it stays red.
		assertArrayEquals(new int[] { RED, BLUE, BLUE }, at(s1, 5, 6, 10));
		int half = s1[9];	// half green over red
		assertTrue(Integer.toHexString(half), half >>> 24 == 255 && Math.abs((half >> 16 & 255) - 127) < 3
				&& Math.abs((half >> 8 & 255) - 128) < 3 && (half & 255) == 0);
		// Disposal to previous puts red back at indices 6 and 9 before the white 1 x 1 frame is
		// drawn.
		assertArrayEquals(new int[] { WHITE, RED, RED }, at(s2, 0, 6, 9));
		d.destroy();
	}

	@Test
	public void storageTakesSharedFramesAndTurnsThemLeft() throws Exception {
		GIFDecoder d = open(new GIFDecoder(), encodeSample("s.gif"));
		ImageStorage s = new ImageStorage(), other = new ImageStorage();
		int n = d.getFramesCount();
		int[] p = new int[4], q = new int[4];
		// AnimationPlayer.load's order
		assertTrue(s.alloc(n));
		// The storage's shared memory must be handed to the decoder before any fillFrameShared.
		d.initSharedMemory(s.createSharedMemory());
		for (int i = 0; i < n; i++) {
			d.getFrameProps(i, p);
			assertTrue(d.fillFrameShared(i));
			assertTrue(s.addShared(p[0], p[1], p[2], p[3]));
		}
		s.destroySharedMemory();
		other.alloc(1);
		other.add(new int[] { RED }, 0, 0, 1, 1);
		// The index counts the frames added. The two storages keep separate counts.
		assertEquals(n, s.getStorageIndex());
		assertEquals(1, other.getStorageIndex());
		for (int i = 0; i < n; i++) {
			FrameMetrics f = d.getFrame(i);
			int[] buf = new int[f.width * f.height], rot = new int[buf.length], canvas = new int[W * H], turned = new int[W * H];
			s.getProperties(i, p);
			s.getBuffer(i, buf);
			assertArrayEquals(new int[] { f.x, f.y, f.width, f.height }, p);
			assertArrayEquals(f.samples, buf);
			// the frame placed on its canvas and turned left equals the turned frame placed on the turned canvas
			s.getPropertiesRotated_90Left(i, q);
			s.getBufferRotated_90Left(i, rot);
			for (int k = 0; k < buf.length; k++) {
				// canvas is W wide and turned is H wide, so turned is the 30 x 40 picture.
				canvas[(p[1] + k / p[2]) * W + p[0] + k % p[2]] = buf[k];
				turned[(q[1] + k / q[2]) * H + q[0] + k % q[2]] = rot[k];
			}
			for (int k = 0; k < W * H; k++)
				assertEquals(canvas[k % H * W + W - 1 - k / H], turned[k]);
		}
		// clear resets s alone. other still holds its one frame.
		s.clear();
		assertEquals(0, s.getStorageIndex());
		assertEquals(1, other.getStorageIndex());
		s.delete();
		other.delete();
		d.destroy();
	}
}
