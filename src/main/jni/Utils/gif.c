/* GIF writer and reader. Each written frame gets its own palette (exact when it has few colours,
 * else median cut), LZW-coded; guid and build go into a GUIDINFO application extension before the
 * trailer. Read frames are composited with disposal and transparency. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "utils.h"

struct gif_writer {
	FILE *f;
	int width, height, alpha, frames;
};

static void put16(FILE *f, int v)
{
	fputc(v & 255, f);
	fputc((v >> 8) & 255, f);
}

gif_writer *gifw_open(const char *path, int width, int height, int repeat, int alpha)
{
	gif_writer *g;
	FILE *f;
	if (width <= 0 || height <= 0 || !(f = fopen(path, "wb")))
		return NULL;
	g = calloc(1, sizeof *g);
	g->f = f;
	g->width = width;
	g->height = height;
	g->alpha = alpha;
	fwrite("GIF89a", 1, 6, f);
	put16(f, width);
	put16(f, height);
	fwrite("\0\0\0", 1, 3, f);
	if (repeat >= 0) {
		fwrite("\x21\xff\x0bNETSCAPE2.0\x03\x01", 1, 16, f);
		put16(f, repeat);
		fputc(0, f);
	}
	return g;
}

/* ---- palette ---- */

#define BIN(c) ((((c) >> 9) & 0x7c00) | (((c) >> 6) & 0x3e0) | (((c) >> 3) & 0x1f))

/* exact palette of at most max colours through a small hash; -1 when there are more */
static int exact(const uint32_t *px, int w, int h, int stride, int alpha, int max, uint8_t *idx,
		uint32_t *pal)
{
	uint32_t key[1024];
	short val[1024];
	int n = 0, x, y;
	memset(val, -1, sizeof val);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			uint32_t c = px[y * stride + x];
			unsigned k;
			if (alpha && c >> 24 < 128) {
				idx[y * w + x] = max;
				continue;
			}
			c &= 0xffffff;
			for (k = (c * 2654435761u) >> 22; val[k] >= 0 && key[k] != c; k = (k + 1) & 1023)
				;
			if (val[k] < 0) {
				if (n == max)
					return -1;
				key[k] = c;
				val[k] = n;
				pal[n++] = c;
			}
			idx[y * w + x] = val[k];
		}
	return n;
}

typedef struct {
	int start, end;	/* range in the list of used bins */
} box;

static int chan(int bin, int c)
{
	return (bin >> (10 - 5 * c)) & 31;
}

/* median cut over 15-bit colour bins into at most max colours */
static int median_cut(const uint32_t *px, int w, int h, int stride, int alpha, int max, uint8_t *idx,
		uint32_t *pal)
{
	uint32_t *cnt = calloc(32768 * 4, 4), *sum = cnt + 32768;
	int *bins = malloc(32768 * sizeof(int)), *tmp = malloc(32768 * sizeof(int));
	uint8_t *map = malloc(32768);
	box boxes[256];
	int nb = 0, n = 0, nbox = 1, x, y, i, j;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			uint32_t c = px[y * stride + x], b = BIN(c);
			if (alpha && c >> 24 < 128)
				continue;
			cnt[b]++;
			sum[b * 3] += (c >> 16) & 255;
			sum[b * 3 + 1] += (c >> 8) & 255;
			sum[b * 3 + 2] += c & 255;
		}
	for (i = 0; i < 32768; i++)
		if (cnt[i])
			bins[nb++] = i;
	boxes[0].start = 0;
	boxes[0].end = nb;
	while (nbox < max) {
		int best = -1, bestc = 0, range = 0, lo[3], hi[3], c, pos[33];
		long half, acc;
		box *b;
		for (i = 0; i < nbox; i++) {
			if (boxes[i].end - boxes[i].start < 2)
				continue;
			for (c = 0; c < 3; c++) {
				lo[c] = 31;
				hi[c] = 0;
			}
			for (j = boxes[i].start; j < boxes[i].end; j++)
				for (c = 0; c < 3; c++) {
					int v = chan(bins[j], c);
					lo[c] = v < lo[c] ? v : lo[c];
					hi[c] = v > hi[c] ? v : hi[c];
				}
			for (c = 0; c < 3; c++)
				if (hi[c] - lo[c] > range) {
					range = hi[c] - lo[c];
					best = i;
					bestc = c;
				}
		}
		if (best < 0)
			break;
		b = &boxes[best];
		/* counting sort of the box's bins by the chosen channel */
		memset(pos, 0, sizeof pos);
		for (j = b->start; j < b->end; j++)
			pos[chan(bins[j], bestc) + 1]++;
		for (i = 1; i < 33; i++)
			pos[i] += pos[i - 1];
		for (j = b->start; j < b->end; j++)
			tmp[pos[chan(bins[j], bestc)]++] = bins[j];
		memcpy(bins + b->start, tmp, (b->end - b->start) * sizeof(int));
		/* split where half of the box's pixels lie below */
		half = 0;
		for (j = b->start; j < b->end; j++)
			half += cnt[bins[j]];
		acc = cnt[bins[b->start]];
		for (j = b->start + 1; j < b->end - 1 && acc * 2 < half; j++)
			acc += cnt[bins[j]];
		boxes[nbox].start = j;
		boxes[nbox].end = b->end;
		b->end = j;
		nbox++;
	}
	for (i = 0; i < nbox; i++) {
		double r = 0, g = 0, bl = 0, t = 0;
		for (j = boxes[i].start; j < boxes[i].end; j++) {
			r += sum[bins[j] * 3];
			g += sum[bins[j] * 3 + 1];
			bl += sum[bins[j] * 3 + 2];
			t += cnt[bins[j]];
		}
		if (t > 0)
			pal[n++] = ((uint32_t)(r / t + 0.5) << 16) | ((uint32_t)(g / t + 0.5) << 8) |
				(uint32_t)(bl / t + 0.5);
	}
	for (j = 0; j < nb; j++) {
		int b = bins[j], r = (sum[b * 3] + cnt[b] / 2) / cnt[b], g = (sum[b * 3 + 1] + cnt[b] / 2) / cnt[b],
			bl = (sum[b * 3 + 2] + cnt[b] / 2) / cnt[b], bestd = 1 << 30;
		for (i = 0; i < n; i++) {
			int dr = r - (int)(pal[i] >> 16), dg = g - (int)((pal[i] >> 8) & 255),
				db = bl - (int)(pal[i] & 255), d = dr * dr + dg * dg + db * db;
			if (d < bestd) {
				bestd = d;
				map[b] = i;
			}
		}
	}
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			uint32_t c = px[y * stride + x];
			idx[y * w + x] = alpha && c >> 24 < 128 ? max : map[BIN(c)];
		}
	free(cnt);
	free(bins);
	free(tmp);
	free(map);
	return n;
}

/* ---- LZW ---- */

typedef struct {
	FILE *f;
	uint8_t buf[256];
	int n, bits;
	uint32_t acc;
} bitw;

static void put_code(bitw *b, int code, int size)
{
	b->acc |= (uint32_t)code << b->bits;
	b->bits += size;
	while (b->bits >= 8) {
		b->buf[1 + b->n++] = b->acc & 255;
		b->acc >>= 8;
		b->bits -= 8;
		if (b->n == 255) {
			b->buf[0] = 255;
			fwrite(b->buf, 1, 256, b->f);
			b->n = 0;
		}
	}
}

static void lzw(FILE *f, const uint8_t *idx, long n, int min)
{
	int32_t *keys = malloc(8192 * sizeof(int32_t));
	short *codes = malloc(8192 * sizeof(short));
	int clear = 1 << min, eoi = clear + 1, next = eoi + 1, size = min + 1, prefix;
	long i;
	bitw b = { .f = f };
	fputc(min, f);
	memset(keys, -1, 8192 * sizeof(int32_t));
	put_code(&b, clear, size);
	prefix = idx[0];
	for (i = 1; i < n; i++) {
		int32_t key = (prefix << 8) | idx[i];
		unsigned k;
		for (k = (key * 2654435761u) >> 19; keys[k] >= 0 && keys[k] != key; k = (k + 1) & 8191)
			;
		if (keys[k] == key) {
			prefix = codes[k];
			continue;
		}
		put_code(&b, prefix, size);
		if (next >= 1 << size && size < 12)
			size++;
		keys[k] = key;
		codes[k] = next++;
		if (next == 4096) {
			put_code(&b, clear, size);
			memset(keys, -1, 8192 * sizeof(int32_t));
			next = eoi + 1;
			size = min + 1;
		}
		prefix = idx[i];
	}
	put_code(&b, prefix, size);
	if (next >= 1 << size && size < 12)
		size++;
	put_code(&b, eoi, size);
	put_code(&b, 0, 7);
	if (b.n) {
		b.buf[0] = b.n;
		fwrite(b.buf, 1, b.n + 1, f);
	}
	fputc(0, f);
	free(keys);
	free(codes);
}

int gifw_add(gif_writer *g, const uint32_t *argb, int w, int h, int x, int y, int delay_ms)
{
	int x0 = x < 0 ? 0 : x, y0 = y < 0 ? 0 : y, x1 = x + w, y1 = y + h, cw, ch, n, bits, i, trans;
	uint32_t pal[256];
	uint8_t *idx;
	if (!g)
		return 0;
	x1 = x1 > g->width ? g->width : x1;
	y1 = y1 > g->height ? g->height : y1;
	if (x1 <= x0 || y1 <= y0)
		return 0;
	cw = x1 - x0;
	ch = y1 - y0;
	argb += (long)(y0 - y) * w + (x0 - x);
	idx = malloc((size_t)cw * ch);
	/* with alpha, index max (255 or below) is the transparent one */
	n = exact(argb, cw, ch, w, g->alpha, g->alpha ? 255 : 256, idx, pal);
	if (n < 0)
		n = median_cut(argb, cw, ch, w, g->alpha, g->alpha ? 255 : 256, idx, pal);
	trans = -1;
	if (g->alpha) {
		for (i = 0; i < cw * ch && idx[i] != 255; i++)
			;
		if (i < cw * ch) {
			trans = n;
			for (i = 0; i < cw * ch; i++)
				if (idx[i] == 255 && n < 255)
					idx[i] = n;
			pal[n++] = 0;
		}
	}
	for (bits = 1; 1 << bits < n; bits++)
		;
	/* graphic control: the first frame stays, every later one is shown over it */
	fwrite("\x21\xf9\x04", 1, 3, g->f);
	fputc((g->frames ? 3 : 1) << 2 | (trans >= 0), g->f);
	put16(g->f, (delay_ms + 5) / 10);
	fputc(trans >= 0 ? trans : 0, g->f);
	fputc(0, g->f);
	fputc(0x2c, g->f);
	put16(g->f, x0);
	put16(g->f, y0);
	put16(g->f, cw);
	put16(g->f, ch);
	fputc(0x80 | (bits - 1), g->f);
	for (i = 0; i < 1 << bits; i++) {
		uint32_t c = i < n ? pal[i] : 0;
		fputc((c >> 16) & 255, g->f);
		fputc((c >> 8) & 255, g->f);
		fputc(c & 255, g->f);
	}
	lzw(g->f, idx, (long)cw * ch, bits < 2 ? 2 : bits);
	free(idx);
	g->frames++;
	return !ferror(g->f);
}

/* the GUIDINFO extension: "guid=...\nbuild=...\n" in data sub-blocks */
static void put_info(FILE *f, const char *guid, const char *build)
{
	char *s;
	size_t len, i;
	if (!guid && !build)
		return;
	len = (guid ? strlen(guid) + 6 : 0) + (build ? strlen(build) + 7 : 0);
	s = malloc(len + 1);
	sprintf(s, "%s%s%s%s%s%s", guid ? "guid=" : "", guid ? guid : "", guid ? "\n" : "",
		build ? "build=" : "", build ? build : "", build ? "\n" : "");
	fwrite("\x21\xff\x0bGUIDINFO1.0", 1, 14, f);
	for (i = 0; i < len; i += 255) {
		fputc(len - i > 255 ? 255 : len - i, f);
		fwrite(s + i, 1, len - i > 255 ? 255 : len - i, f);
	}
	fputc(0, f);
	free(s);
}

int gifw_close(gif_writer *g, const char *guid, const char *build)
{
	int ok;
	if (!g)
		return 0;
	put_info(g->f, guid, build);
	fputc(0x3b, g->f);
	ok = g->frames > 0 && !ferror(g->f);
	ok = fclose(g->f) == 0 && ok;
	free(g);
	return ok;
}

/* ---- reading ---- */

uint8_t *read_all(const char *path, long *len)
{
	FILE *f = fopen(path, "rb");
	uint8_t *d = NULL;
	if (!f)
		return NULL;
	if (!fseek(f, 0, SEEK_END) && (*len = ftell(f)) >= 0 && !fseek(f, 0, SEEK_SET) &&
			(d = malloc(*len + 1)) && fread(d, 1, *len, f) != (size_t)*len) {
		free(d);
		d = NULL;
	}
	fclose(f);
	return d;
}

/* the position after the data sub-blocks at pos */
static long skip(const uint8_t *d, long pos, long len)
{
	while (pos < len && d[pos])
		pos += d[pos] + 1;
	return pos + 1 > len ? len : pos + 1;
}

/* the data sub-blocks at pos joined (and NUL-ended) into *out */
static long gather(const uint8_t *d, long pos, long len, uint8_t **out, long *n)
{
	long end = skip(d, pos, len);
	*out = malloc(end - pos + 1);
	*n = 0;
	while (pos < len && d[pos]) {
		long k = d[pos] < len - pos - 1 ? d[pos] : len - pos - 1;
		memcpy(*out + *n, d + pos + 1, k);
		*n += k;
		pos += d[pos] + 1;
	}
	(*out)[*n] = 0;
	return end;
}

static int is_info(const uint8_t *d, long pos, long len)
{
	return pos + 12 <= len && d[pos] == 11 && !memcmp(d + pos + 1, "GUIDINFO1.0", 11);
}

static void get_info(gif_image *img, const uint8_t *d, long pos, long len)
{
	uint8_t *s;
	long n;
	char *p, *e;
	gather(d, pos, len, &s, &n);
	for (p = (char *)s; p && *p; p = e ? e + 1 : NULL) {
		if ((e = strchr(p, '\n')))
			*e = 0;
		if (!strncmp(p, "guid=", 5)) {
			free(img->guid);
			img->guid = strdup(p + 5);
		} else if (!strncmp(p, "build=", 6)) {
			free(img->build);
			img->build = strdup(p + 6);
		}
	}
	free(s);
}

static long unlzw(const uint8_t *d, long len, int min, uint8_t *out, long max)
{
	uint16_t prefix[4096];
	uint8_t suffix[4096], stack[4097];
	int clear = 1 << min, eoi = clear + 1, next = eoi + 1, size = min + 1, old = -1, first = 0;
	int code, in, sp, i;
	long bit = 0, n = 0;
	for (code = 0; code < clear; code++)
		suffix[code] = code;
	while (n < max && bit + size <= len * 8) {
		for (code = 0, i = 0; i < size; i++, bit++)
			code |= ((d[bit >> 3] >> (bit & 7)) & 1) << i;
		if (code == clear) {
			next = eoi + 1;
			size = min + 1;
			old = -1;
			continue;
		}
		if (code == eoi)
			break;
		if (old < 0) {
			if (code >= clear)
				break;
			out[n++] = first = old = code;
			continue;
		}
		in = code;
		sp = 0;
		if (code >= next) {
			if (code > next)
				break;
			stack[sp++] = first;
			code = old;
		}
		while (code >= clear) {
			stack[sp++] = suffix[code];
			code = prefix[code];
		}
		stack[sp++] = first = code;
		while (sp && n < max)
			out[n++] = stack[--sp];
		if (next < 4096) {
			prefix[next] = old;
			suffix[next] = first;
			if (++next == 1 << size && size < 12)
				size++;
		}
		old = in;
	}
	return n;
}

/* the row of the r-th coded row of an interlaced image h rows high */
static int irow(int r, int h)
{
	int n = (h + 7) / 8;
	if (r < n)
		return r * 8;
	r -= n;
	if (r < (n = (h + 3) / 8))
		return r * 8 + 4;
	r -= n;
	if (r < (n = (h + 1) / 4))
		return r * 4 + 2;
	return (r - n) * 2 + 1;
}

static void palette(uint32_t *pal, const uint8_t *d, int n)
{
	int i;
	for (i = 0; i < 256; i++)
		pal[i] = 0xff000000 | (i < n ? d[i * 3] << 16 | d[i * 3 + 1] << 8 | d[i * 3 + 2] : 0);
}

void gif_free(gif_image *img)
{
	int i;
	if (!img)
		return;
	for (i = 0; i < img->count; i++)
		free(img->frames[i]);
	free(img->frames);
	free(img->rects);
	free(img->guid);
	free(img->build);
	free(img);
}

int anim_add(gif_image *img, const uint32_t *canvas, int x, int y, int w, int h, int delay_ms)
{
	int W = img->width, H = img->height, x0 = 0, y0 = 0, x1 = W, y1 = H, i, j;
	uint32_t *f = malloc((size_t)W * H * 4), **frames = realloc(img->frames, (img->count + 1) * sizeof *frames);
	int (*rects)[4];
	if (frames)
		img->frames = frames;
	rects = realloc(img->rects, (img->count + 1) * sizeof *rects);
	if (rects)
		img->rects = rects;
	if (!f || !frames || !rects) {
		free(f);
		return 0;
	}
	memcpy(f, canvas, (size_t)W * H * 4);
	if (img->count) {
		x0 = x < 0 ? 0 : x;
		y0 = y < 0 ? 0 : y;
		x1 = x + w > W ? W : x + w;
		y1 = y + h > H ? H : y + h;
		if (x1 <= x0 || y1 <= y0) {
			x0 = W;
			y0 = H;
			x1 = y1 = 0;
		}
		for (j = 0; j < H; j++)
			for (i = 0; i < W; i++)
				if (canvas[j * W + i] != img->frames[0][j * W + i]) {
					x0 = i < x0 ? i : x0;
					x1 = i >= x1 ? i + 1 : x1;
					y0 = j < y0 ? j : y0;
					y1 = j >= y1 ? j + 1 : y1;
				}
		if (x1 <= x0) {
			x0 = y0 = 0;
			x1 = y1 = 1;
		}
	}
	img->frames[img->count] = f;
	img->rects[img->count][0] = x0;
	img->rects[img->count][1] = y0;
	img->rects[img->count][2] = x1 - x0;
	img->rects[img->count][3] = y1 - y0;
	img->count++;
	if (!img->delay_ms && delay_ms > 0)
		img->delay_ms = delay_ms;
	return 1;
}

gif_image *gif_load(const char *path)
{
	long len, pos = 13;
	uint8_t *d = read_all(path, &len);
	gif_image *img;
	uint32_t gct[256], lct[256], *canvas, *saved;
	int W, H, disposal = 0, trans = -1, delay = 0;
	if (!d || len < 13 || memcmp(d, "GIF8", 4)) {
		free(d);
		return NULL;
	}
	img = calloc(1, sizeof *img);
	W = img->width = d[6] | d[7] << 8;
	H = img->height = d[8] | d[9] << 8;
	canvas = calloc((size_t)W * H + 1, 4);
	saved = malloc((size_t)W * H * 4 + 4);
	palette(gct, d + 13, 0);
	if (d[10] & 0x80) {
		int n = 2 << (d[10] & 7);
		if (pos + 3 * n <= len)
			palette(gct, d + pos, n);
		pos += 3 * n;
	}
	while (canvas && saved && pos < len && d[pos] != 0x3b) {
		int b = d[pos++];
		if (b == 0x21 && pos < len) {
			int label = d[pos++];
			if (label == 0xf9 && pos + 5 <= len && d[pos] >= 4) {
				disposal = (d[pos + 1] >> 2) & 7;
				trans = d[pos + 1] & 1 ? d[pos + 4] : -1;
				delay = (d[pos + 2] | d[pos + 3] << 8) * 10;
			} else if (label == 0xff && is_info(d, pos, len))
				get_info(img, d, pos + 12, len);
			pos = skip(d, pos, len);
		} else if (b == 0x2c && pos + 10 <= len) {
			int fx = d[pos] | d[pos + 1] << 8, fy = d[pos + 2] | d[pos + 3] << 8;
			int fw = d[pos + 4] | d[pos + 5] << 8, fh = d[pos + 6] | d[pos + 7] << 8;
			int fl = d[pos + 8], min, i, j;
			uint32_t *pal = gct;
			uint8_t *data, *idx;
			long n, k;
			pos += 9;
			if (fl & 0x80) {
				n = 2 << (fl & 7);
				if (pos + 3 * n >= len)
					break;
				palette(pal = lct, d + pos, n);
				pos += 3 * n;
			}
			min = d[pos++];
			pos = gather(d, pos, len, &data, &n);
			idx = malloc((size_t)fw * fh + 1);
			k = min >= 1 && min <= 8 ? unlzw(data, n, min, idx, (long)fw * fh) : 0;
			if (disposal == 3)
				memcpy(saved, canvas, (size_t)W * H * 4);
			while (k-- > 0) {
				i = fx + k % fw;
				j = fy + (fl & 0x40 ? irow(k / fw, fh) : k / fw);
				if (i < W && j < H && idx[k] != trans)
					canvas[j * W + i] = pal[idx[k]];
			}
			free(data);
			free(idx);
			if (!anim_add(img, canvas, fx, fy, fw, fh, delay))
				break;
			if (disposal == 2)
				for (j = fy; j < fy + fh && j < H; j++)
					for (i = fx; i < fx + fw && i < W; i++)
						canvas[j * W + i] = 0;
			if (disposal == 3)
				memcpy(canvas, saved, (size_t)W * H * 4);
			disposal = delay = 0;
			trans = -1;
		} else
			break;
	}
	free(d);
	free(canvas);
	free(saved);
	if (!img->count || !W || !H) {
		gif_free(img);
		return NULL;
	}
	return img;
}

int gif_stamp(const char *path, const char *tmp_dir, const char *guid)
{
	long len, pos, start;
	uint8_t *d = read_all(path, &len);
	gif_image tags = { 0 };
	const char *base = strrchr(path, '/');
	char *tmp;
	FILE *f;
	int ok;
	if (!d || len < 13 || memcmp(d, "GIF8", 4)) {
		free(d);
		return 0;
	}
	base = base ? base + 1 : path;
	tmp = malloc(strlen(tmp_dir) + strlen(base) + 2);
	sprintf(tmp, "%s/%s", tmp_dir, base);
	if (!(f = fopen(tmp, "wb"))) {
		free(d);
		free(tmp);
		return 0;
	}
	pos = 13 + (d[10] & 0x80 ? 3 * (2 << (d[10] & 7)) : 0);
	fwrite(d, 1, pos < len ? pos : len, f);
	/* every block but the trailer and an earlier GUIDINFO extension is copied as it is */
	while (pos < len && d[pos] != 0x3b) {
		start = pos;
		if (d[pos] == 0x21 && pos + 1 < len) {
			pos = skip(d, pos + 2, len);
			if (d[start + 1] == 0xff && is_info(d, start + 2, len)) {
				get_info(&tags, d, start + 14, len);
				continue;
			}
		} else if (d[pos] == 0x2c && pos + 10 < len)
			pos = skip(d, pos + 11 + (d[pos + 9] & 0x80 ? 3 * (2 << (d[pos + 9] & 7)) : 0), len);
		else
			break;
		fwrite(d + start, 1, pos - start, f);
	}
	put_info(f, guid, tags.build);
	fputc(0x3b, f);
	ok = !ferror(f);
	ok = fclose(f) == 0 && ok;
	free(d);
	free(tags.guid);
	free(tags.build);
	if (ok && rename(tmp, path)) {
		/* another file system: copy it over */
		d = read_all(tmp, &len);
		f = d ? fopen(path, "wb") : NULL;
		ok = f && fwrite(d, 1, len, f) == (size_t)len;
		ok = f && fclose(f) == 0 && ok;
		free(d);
		remove(tmp);
	}
	free(tmp);
	return ok;
}
