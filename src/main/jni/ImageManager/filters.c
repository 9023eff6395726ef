/* The colour filters by id (0 normal .. 15 old film) with their four modes, and the watermark. */
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include "ImageManager/imagemanager.h"

#define R(c) ((int)((c) >> 16) & 255)
#define G(c) ((int)((c) >> 8) & 255)
#define B(c) ((int)(c) & 255)

static int clamp(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

static uint32_t rgb(int r, int g, int b)
{
	return 0xff000000u | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
}

static int gray(uint32_t c)
{
	return (R(c) * 77 + G(c) * 150 + B(c) * 29) >> 8;
}

/* a fixed noise value in -128..127 for a pixel position */
static int noise(int x, int y)
{
	uint32_t h = x * 374761393u + y * 668265263u;
	h = (h ^ (h >> 13)) * 1274126177u;
	return (int)((h ^ (h >> 16)) & 255) - 128;
}

/* box blur of radius r (separable, edges clamped) into a new buffer */
static uint32_t *blur(const uint32_t *p, int w, int h, int r)
{
	uint32_t *t = malloc(w * h * 4), *d = malloc(w * h * 4);
	int x, y, k, n = 2 * r + 1;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			int sr = 0, sg = 0, sb = 0;
			for (k = -r; k <= r; k++) {
				int xx = x + k < 0 ? 0 : x + k >= w ? w - 1 : x + k;
				uint32_t c = p[y * w + xx];
				sr += R(c); sg += G(c); sb += B(c);
			}
			t[y * w + x] = rgb(sr / n, sg / n, sb / n);
		}
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			int sr = 0, sg = 0, sb = 0;
			for (k = -r; k <= r; k++) {
				int yy = y + k < 0 ? 0 : y + k >= h ? h - 1 : y + k;
				uint32_t c = t[yy * w + x];
				sr += R(c); sg += G(c); sb += B(c);
			}
			d[y * w + x] = rgb(sr / n, sg / n, sb / n);
		}
	free(t);
	return d;
}

/* Sobel gradient magnitude of the luma */
static int *sobel(const uint32_t *p, int w, int h)
{
	int *m = calloc(w * h, sizeof(int)), x, y;
	for (y = 1; y < h - 1; y++)
		for (x = 1; x < w - 1; x++) {
			const uint32_t *s = p + y * w + x;
			int gx = gray(s[-w + 1]) + 2 * gray(s[1]) + gray(s[w + 1])
				- gray(s[-w - 1]) - 2 * gray(s[-1]) - gray(s[w - 1]);
			int gy = gray(s[w - 1]) + 2 * gray(s[w]) + gray(s[w + 1])
				- gray(s[-w - 1]) - 2 * gray(s[-w]) - gray(s[-w + 1]);
			m[y * w + x] = (int)sqrt((double)(gx * gx + gy * gy));
		}
	return m;
}

/* squared distance from the centre, 0 there and 1 in the corners */
static double dist2(int x, int y, int w, int h)
{
	double dx = (x - w / 2.0) / (w / 2.0), dy = (y - h / 2.0) / (h / 2.0);
	return (dx * dx + dy * dy) / 2;
}

static uint32_t sepia(uint32_t c)
{
	int r = R(c), g = G(c), b = B(c);
	return rgb((r * 393 + g * 769 + b * 189) / 1000, (r * 349 + g * 686 + b * 168) / 1000,
		(r * 272 + g * 534 + b * 131) / 1000);
}

static void old_film(uint32_t *p, int w, int h, double k, int tinted)
{
	int x, y;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			uint32_t c = p[y * w + x];
			int v = gray(c), r, g, b;
			double f = 1 - 0.7 * k * dist2(x, y, w, h);
			if (tinted) {
				c = sepia(c);
				r = R(c); g = G(c); b = B(c);
			} else {
				v = 128 + (v - 128) * 13 / 10;
				r = g = b = v;
			}
			v = noise(x, y) * k / 5;
			if (noise(x, 0) > 124)			/* scratches */
				v += tinted ? 60 : -80;
			p[y * w + x] = rgb((r + v) * f, (g + v) * f, (b + v) * f);
		}
}

void im_filter(uint32_t *p, int w, int h, int id, int mode)
{
	static const double strength[4] = { 0.4, 0.7, 1.0, 1.4 };
	double k = strength[mode < 0 ? 0 : mode > 3 ? 3 : mode];
	int i, x, y, n = w * h;
	uint32_t *q;
	int *m;

	switch (id) {
	case 1:		/* black and white, contrast by mode */
		for (i = 0; i < n; i++) {
			int v = 128 + (gray(p[i]) - 128) * (0.55 + 0.45 * k);
			p[i] = rgb(v, v, v);
		}
		break;
	case 2:		/* warm */
	case 3:		/* cool */
		for (i = 0; i < n; i++) {
			int d = (id == 2 ? 40 : -40) * k;
			p[i] = rgb(R(p[i]) + d, G(p[i]) + d / 4, B(p[i]) - d);
		}
		break;
	case 4:		/* sepia, tone by mode */
		for (i = 0; i < n; i++) {
			uint32_t s = sepia(p[i]);
			int v = gray(p[i]);
			p[i] = rgb(v + (R(s) - v) * k, v + (G(s) - v) * k, v + (B(s) - v) * k);
		}
		break;
	case 5:		/* saturation */
		for (i = 0; i < n; i++) {
			int v = gray(p[i]);
			double s = 1 + 0.7 * k;
			p[i] = rgb(v + (R(p[i]) - v) * s, v + (G(p[i]) - v) * s, v + (B(p[i]) - v) * s);
		}
		break;
	case 6:		/* tone S-curve: darker shadows, brighter highlights */
	{
		int lut[256];
		for (i = 0; i < 256; i++)
			lut[i] = clamp(i - 28 * k * sin(2 * M_PI * i / 255.0));
		for (i = 0; i < n; i++)
			p[i] = rgb(lut[R(p[i])], lut[G(p[i])], lut[B(p[i])]);
		break;
	}
	case 7:		/* vintage: faded, warm-green tint, less colour */
		for (i = 0; i < n; i++) {
			int r = R(p[i]), g = G(p[i]), b = B(p[i]), v = gray(p[i]);
			int vr = (v + r) / 2 * 0.85 + 35, vg = (v + g) / 2 * 0.8 + 30, vb = (v + b) / 2 * 0.65 + 30;
			p[i] = rgb(r + (vr - r) * k, g + (vg - g) * k, b + (vb - b) * k);
		}
		break;
	case 8:		/* soft */
		q = blur(p, w, h, 1 + mode);
		for (i = 0; i < n; i++)
			p[i] = rgb((R(p[i]) + 3 * R(q[i])) / 4 + 8, (G(p[i]) + 3 * G(q[i])) / 4 + 8,
				(B(p[i]) + 3 * B(q[i])) / 4 + 8);
		free(q);
		break;
	case 9:		/* focus: sharp centre, blurred surroundings */
		q = blur(p, w, h, 4 + 3 * mode);
		for (y = 0; y < h; y++)
			for (x = 0; x < w; x++) {
				double f = (dist2(x, y, w, h) - 0.05) * 5;
				i = y * w + x;
				f = f < 0 ? 0 : f > 1 ? 1 : f;
				p[i] = rgb(R(p[i]) + (R(q[i]) - R(p[i])) * f, G(p[i]) + (G(q[i]) - G(p[i])) * f,
					B(p[i]) + (B(q[i]) - B(p[i])) * f);
			}
		free(q);
		break;
	case 10:	/* vignette */
		for (y = 0; y < h; y++)
			for (x = 0; x < w; x++) {
				double f = 1 - 0.75 * k * dist2(x, y, w, h);
				i = y * w + x;
				p[i] = rgb(R(p[i]) * f, G(p[i]) * f, B(p[i]) * f);
			}
		break;
	case 11:	/* sobel: bright edges on black */
		m = sobel(p, w, h);
		for (i = 0; i < n; i++) {
			int v = m[i] * k;
			p[i] = rgb(v, v, v);
		}
		free(m);
		break;
	case 12:	/* HDR: local contrast raised */
		q = blur(p, w, h, 8);
		for (i = 0; i < n; i++) {
			double f = 1.2 * k;
			p[i] = rgb(R(p[i]) + (R(p[i]) - R(q[i])) * f, G(p[i]) + (G(p[i]) - G(q[i])) * f,
				B(p[i]) + (B(p[i]) - B(q[i])) * f);
		}
		free(q);
		break;
	case 13:	/* cartoon: flat colours, black outlines */
	{
		int step = 256 / (9 - 2 * (mode < 0 ? 0 : mode > 3 ? 3 : mode));
		m = sobel(p, w, h);
		q = blur(p, w, h, 1);
		for (i = 0; i < n; i++)
			p[i] = m[i] > 160 ? 0xff000000u : rgb(R(q[i]) / step * step + step / 2,
				G(q[i]) / step * step + step / 2, B(q[i]) / step * step + step / 2);
		free(q);
		free(m);
		break;
	}
	case 14:	/* old film, sepia */
	case 15:	/* old film, black and white */
		old_film(p, w, h, k, id == 14);
		break;
	}
}

/* "fotodanz" in 5 x 7 glyphs, one byte a row, bit 4 the leftmost column */
static const uint8_t glyphs[8][7] = {
	{ 0x06, 0x08, 0x08, 0x1E, 0x08, 0x08, 0x08 },	/* f */
	{ 0x00, 0x00, 0x0E, 0x11, 0x11, 0x11, 0x0E },	/* o */
	{ 0x08, 0x08, 0x1E, 0x08, 0x08, 0x09, 0x06 },	/* t */
	{ 0x00, 0x00, 0x0E, 0x11, 0x11, 0x11, 0x0E },	/* o */
	{ 0x01, 0x01, 0x0F, 0x11, 0x11, 0x11, 0x0F },	/* d */
	{ 0x00, 0x00, 0x0E, 0x01, 0x0F, 0x11, 0x0F },	/* a */
	{ 0x00, 0x00, 0x1E, 0x11, 0x11, 0x11, 0x11 },	/* n */
	{ 0x00, 0x00, 0x1F, 0x02, 0x04, 0x08, 0x1F },	/* z */
};

static void text(uint32_t *p, int w, int h, int x0, int y0, int s, int v)
{
	int c, r, b, x, y;
	for (c = 0; c < 8; c++)
		for (r = 0; r < 7; r++)
			for (b = 0; b < 5; b++)
				if (glyphs[c][r] & (0x10 >> b))
					for (y = y0 + r * s; y < y0 + (r + 1) * s; y++)
						for (x = x0 + (c * 6 + b) * s; x < x0 + (c * 6 + b + 1) * s; x++)
							if (x >= 0 && y >= 0 && x < w && y < h) {
								uint32_t o = p[y * w + x];
								p[y * w + x] = rgb((R(o) + 3 * v) / 4, (G(o) + 3 * v) / 4,
									(B(o) + 3 * v) / 4);
							}
}

void im_watermark(uint32_t *p, int w, int h)
{
	int s = 3, x = w - (8 * 6 - 1) * s - 10, y = h - 7 * s - 10;
	text(p, w, h, x + 2, y + 2, s, 0);	/* shadow */
	text(p, w, h, x, y, s, 255);
}
