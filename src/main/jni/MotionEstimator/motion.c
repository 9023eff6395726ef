/* Block matching (sum of absolute luma differences) of a frame against the reference frame,
 * searched coarse to fine over a three-level pyramid. */
#include <stdlib.h>
#include "MotionEstimator/motion.h"

#define LEVELS 3
#define MISMATCH 32		/* a luma difference above this counts as a mismatching pixel */
#define MAX_MISMATCH 0.35	/* at most this share of the pixels may mismatch */

static uint8_t *luma(const uint32_t *p, int n)
{
	uint8_t *l = malloc(n);
	int i;
	for (i = 0; i < n; i++) {
		uint32_t c = p[i];
		l[i] = (((c >> 16) & 255) * 77 + ((c >> 8) & 255) * 150 + (c & 255) * 29) >> 8;
	}
	return l;
}

static uint8_t *half(const uint8_t *l, int w, int h)
{
	int x, y, hw = w / 2, hh = h / 2;
	uint8_t *d = malloc(hw * hh);
	for (y = 0; y < hh; y++)
		for (x = 0; x < hw; x++) {
			const uint8_t *s = l + 2 * y * w + 2 * x;
			d[y * hw + x] = (s[0] + s[1] + s[w] + s[w + 1] + 2) >> 2;
		}
	return d;
}

/* sum of absolute differences of the inner parts, and the count of mismatching pixels */
static long sad(const uint8_t *a, const uint8_t *b, int w, int h, int ex, int ey, int dx, int dy,
		long *bad)
{
	long s = 0, n = 0;
	int x, y;
	for (y = ey; y < h - ey; y++) {
		const uint8_t *pa = a + y * w, *pb = b + (y + dy) * w + dx;
		for (x = ex; x < w - ex; x++) {
			int d = pa[x] - pb[x];
			if (d < 0)
				d = -d;
			s += d;
			n += d > MISMATCH;
		}
	}
	if (bad)
		*bad = n;
	return s;
}

int motion_match(const uint32_t *ref, const uint32_t *frame, int w, int h, int ex, int ey,
		int *dx, int *dy)
{
	uint8_t *a[LEVELS], *b[LEVELS];
	int lw[LEVELS], lh[LEVELS], l, bx = 0, by = 0, ok;
	long bad;

	a[0] = luma(ref, w * h);
	b[0] = luma(frame, w * h);
	lw[0] = w;
	lh[0] = h;
	for (l = 1; l < LEVELS; l++) {
		a[l] = half(a[l - 1], lw[l - 1], lh[l - 1]);
		b[l] = half(b[l - 1], lw[l - 1], lh[l - 1]);
		lw[l] = lw[l - 1] / 2;
		lh[l] = lh[l - 1] / 2;
	}
	for (l = LEVELS - 1; l >= 0; l--) {
		int lex = ex >> l, ley = ey >> l, x0, x1, y0, y1, x, y;
		long best = -1;
		if (l == LEVELS - 1) {
			x0 = -lex; x1 = lex; y0 = -ley; y1 = ley;
		} else {
			x0 = bx * 2 - 2; x1 = bx * 2 + 2; y0 = by * 2 - 2; y1 = by * 2 + 2;
			if (x0 < -lex) x0 = -lex;
			if (x1 > lex) x1 = lex;
			if (y0 < -ley) y0 = -ley;
			if (y1 > ley) y1 = ley;
		}
		for (y = y0; y <= y1; y++)
			for (x = x0; x <= x1; x++) {
				long s = sad(a[l], b[l], lw[l], lh[l], lex, ley, x, y, NULL);
				/* ties go to the smaller shift */
				if (best < 0 || s < best || (s == best && abs(x) + abs(y) < abs(bx) + abs(by))) {
					best = s;
					bx = x;
					by = y;
				}
			}
	}
	sad(a[0], b[0], w, h, ex, ey, bx, by, &bad);
	ok = abs(bx) < ex && abs(by) < ey && bad <= MAX_MISMATCH * (w - 2 * ex) * (h - 2 * ey);
	for (l = 0; l < LEVELS; l++) {
		free(a[l]);
		free(b[l]);
	}
	*dx = bx;
	*dy = by;
	return ok;
}
