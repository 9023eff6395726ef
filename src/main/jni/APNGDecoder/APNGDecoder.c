/* APNGDecoder natives: an APNG (or a plain PNG, one frame) read whole by apng_load, 8-bit
 * non-interlaced images; frames composited with their dispose and blend ops. guid and build come
 * from tEXt chunks with those keywords. */
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <zlib.h>
#include "utils.h"

typedef struct {
	int x, y, w, h, delay, dispose, blend;
	uint8_t *data;	/* the frame's zlib stream */
	long len;
} apng_frame;

static uint32_t be32(const uint8_t *p)
{
	return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static int paeth(int a, int b, int c)
{
	int p = a + b - c, pa = abs(p - a), pb = abs(p - b), pc = abs(p - c);
	return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
}

/* inflates and unfilters frame f into ARGB; NULL when its data is bad */
static uint32_t *unpack(const apng_frame *f, int type, int bpp, const uint32_t *pal, int key)
{
	size_t stride = (size_t)f->w * bpp + 1, size = stride * f->h;
	uint8_t *raw = malloc(size + 1);
	uint32_t *out = malloc((size_t)f->w * f->h * 4 + 4);
	z_stream z = { 0 };
	int ok, x, y;
	z.next_in = f->data;
	z.avail_in = f->len;
	z.next_out = raw;
	z.avail_out = size;
	ok = inflateInit(&z) == Z_OK;
	ok = ok && inflate(&z, Z_FINISH) >= 0 && z.avail_out == 0;
	inflateEnd(&z);
	for (y = 0; ok && y < f->h; y++) {
		uint8_t *r = raw + y * stride + 1, *up = y ? r - stride : NULL;
		for (x = 0; x < (int)stride - 1; x++) {
			int a = x >= bpp ? r[x - bpp] : 0, b = up ? up[x] : 0, c = up && x >= bpp ? up[x - bpp] : 0;
			switch (r[-1]) {
			case 1: r[x] += a; break;
			case 2: r[x] += b; break;
			case 3: r[x] += (a + b) / 2; break;
			case 4: r[x] += paeth(a, b, c); break;
			}
		}
		for (x = 0; x < f->w; x++) {
			uint8_t *p = r + x * bpp;
			uint32_t c;
			switch (type) {
			case 0: c = 0xff000000 | p[0] * 0x10101u; break;
			case 2: c = 0xff000000 | p[0] << 16 | p[1] << 8 | p[2]; break;
			case 3: c = pal[p[0]]; break;
			case 4: c = (uint32_t)p[1] << 24 | p[0] * 0x10101u; break;
			default: c = (uint32_t)p[3] << 24 | p[0] << 16 | p[1] << 8 | p[2]; break;
			}
			if (key >= 0 && (int)(c & 0xffffff) == key)
				c &= 0xffffff;
			out[y * f->w + x] = c;
		}
	}
	free(raw);
	if (!ok) {
		free(out);
		return NULL;
	}
	return out;
}

/* src over dst */
static uint32_t over(uint32_t s, uint32_t d)
{
	int sa = s >> 24, da = (d >> 24) * (255 - sa) / 255, a = sa + da, i;
	uint32_t c = (uint32_t)a << 24;
	if (sa == 255 || !a)
		return sa ? s : d;
	for (i = 0; i < 24; i += 8)
		c |= (((s >> i) & 255) * sa + ((d >> i) & 255) * da) / a << i;
	return c;
}

static gif_image *apng_load(const char *path)
{
	long len, pos = 8;
	uint8_t *d = read_all(path, &len);
	gif_image *img = NULL;
	apng_frame *frames = NULL, *cur = NULL;
	uint32_t pal[256], *canvas = NULL, *saved = NULL;
	int n = 0, W = 0, H = 0, type = 0, bpp = 0, key = -1, actl = 0, i, x, y;
	if (!d || len < 8 || memcmp(d, "\x89PNG\r\n\x1a\n", 8)) {
		free(d);
		return NULL;
	}
	for (i = 0; i < 256; i++)
		pal[i] = 0xff000000;
	while (pos + 12 <= len) {
		uint32_t size = be32(d + pos);
		const uint8_t *t = d + pos + 4, *c = d + pos + 8;
		if (size > (uint32_t)(len - pos - 12))
			break;
		pos += 12 + size;
		if (!memcmp(t, "IHDR", 4) && size >= 13) {
			static const int bpps[7] = { 1, 0, 3, 1, 2, 0, 4 };
			W = be32(c);
			H = be32(c + 4);
			type = c[9];
			if (c[8] != 8 || type > 6 || !(bpp = bpps[type]) || c[12] || W <= 0 || H <= 0 || W > 32767 ||
					H > 32767)
				break;
			img = calloc(1, sizeof *img);
			img->width = W;
			img->height = H;
		} else if (!img)
			break;
		else if (!memcmp(t, "PLTE", 4))
			for (i = 0; i < (int)size / 3 && i < 256; i++)
				pal[i] = 0xff000000 | c[i * 3] << 16 | c[i * 3 + 1] << 8 | c[i * 3 + 2];
		else if (!memcmp(t, "tRNS", 4)) {
			if (type == 3)
				for (i = 0; i < (int)size && i < 256; i++)
					pal[i] = (pal[i] & 0xffffff) | (uint32_t)c[i] << 24;
			else if (type == 0 && size >= 2)
				key = c[1] * 0x10101;
			else if (type == 2 && size >= 6)
				key = c[1] << 16 | c[3] << 8 | c[5];
		} else if (!memcmp(t, "acTL", 4))
			actl = 1;
		else if (!memcmp(t, "fcTL", 4) && actl && size >= 26) {
			int num = c[20] << 8 | c[21], den = c[22] << 8 | c[23];
			frames = realloc(frames, (n + 1) * sizeof *frames);
			cur = &frames[n++];
			memset(cur, 0, sizeof *cur);
			cur->w = be32(c + 4);
			cur->h = be32(c + 8);
			cur->x = be32(c + 12);
			cur->y = be32(c + 16);
			cur->delay = num * 1000 / (den ? den : 100);
			cur->dispose = c[24];
			cur->blend = c[25];
			if (cur->w <= 0 || cur->h <= 0 || cur->x < 0 || cur->y < 0 || cur->x + cur->w > W ||
					cur->y + cur->h > H) {
				n--;
				break;
			}
		} else if (!memcmp(t, "IDAT", 4) || (!memcmp(t, "fdAT", 4) && size >= 4)) {
			int fd = t[0] == 'f';
			if (!actl && !cur) {
				frames = calloc(1, sizeof *frames);
				cur = &frames[n++];
				cur->w = W;
				cur->h = H;
			}
			if (!cur)
				continue;	/* the default image is not part of the animation */
			cur->data = realloc(cur->data, cur->len + size);
			memcpy(cur->data + cur->len, c + fd * 4, size - fd * 4);
			cur->len += size - fd * 4;
		} else if (!memcmp(t, "tEXt", 4)) {
			size_t k = strnlen((const char *)c, size);
			char **tag = k == 4 && !strncasecmp((const char *)c, "guid", 4) ? &img->guid :
				k == 5 && !strncasecmp((const char *)c, "build", 5) ? &img->build : NULL;
			if (tag && k < size) {
				free(*tag);
				*tag = strndup((const char *)c + k + 1, size - k - 1);
			}
		} else if (!memcmp(t, "IEND", 4))
			break;
	}
	if (img) {
		canvas = calloc((size_t)W * H, 4);
		saved = malloc((size_t)W * H * 4);
	}
	for (i = 0; canvas && saved && i < n; i++) {
		apng_frame *f = &frames[i];
		uint32_t *px = f->data ? unpack(f, type, bpp, pal, key) : NULL;
		if (!px)
			break;
		if (f->dispose == 2)
			memcpy(saved, canvas, (size_t)W * H * 4);
		for (y = 0; y < f->h; y++)
			for (x = 0; x < f->w; x++) {
				uint32_t *p = &canvas[(f->y + y) * W + f->x + x];
				*p = f->blend ? over(px[y * f->w + x], *p) : px[y * f->w + x];
			}
		free(px);
		if (!anim_add(img, canvas, f->x, f->y, f->w, f->h, f->delay))
			break;
		if (f->dispose == 1 || (f->dispose == 2 && i == 0))
			for (y = 0; y < f->h; y++)
				memset(&canvas[(f->y + y) * W + f->x], 0, f->w * 4);
		else if (f->dispose == 2)
			memcpy(canvas, saved, (size_t)W * H * 4);
	}
	for (i = 0; i < n; i++)
		free(frames[i].data);
	free(frames);
	free(canvas);
	free(saved);
	free(d);
	if (img && !img->count) {
		gif_free(img);
		img = NULL;
	}
	return img;
}
JNIEXPORT jboolean JNICALL Java_com_application_common_APNGDecoder_Init(JNIEnv *env, jobject obj)
{
	dec_destroy(env, obj);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_application_common_APNGDecoder_Open(JNIEnv *env, jobject obj, jstring path)
{
	return dec_open(env, obj, path, apng_load);
}

JNIEXPORT jint JNICALL Java_com_application_common_APNGDecoder_GetFramesCount(JNIEnv *env, jobject obj)
{
	return dec_count(env, obj);
}

JNIEXPORT jint JNICALL Java_com_application_common_APNGDecoder_GetDelay(JNIEnv *env, jobject obj)
{
	return dec_delay(env, obj);
}

JNIEXPORT jboolean JNICALL Java_com_application_common_APNGDecoder_GetFrameData(JNIEnv *env, jobject obj, jint i,
		jintArray data)
{
	return dec_frame_data(env, obj, i, data);
}

JNIEXPORT jboolean JNICALL Java_com_application_common_APNGDecoder_FillFrameBitmap(JNIEnv *env, jobject obj, jint i,
		jintArray bitmap)
{
	return dec_fill_bitmap(env, obj, i, bitmap);
}

JNIEXPORT jboolean JNICALL Java_com_application_common_APNGDecoder_InitSharedMemory(JNIEnv *env, jobject obj,
		jint handle)
{
	return dec_init_shared(env, obj, handle);
}

JNIEXPORT jboolean JNICALL Java_com_application_common_APNGDecoder_FillFrameShared(JNIEnv *env, jobject obj, jint i)
{
	return dec_fill_shared(env, obj, i);
}

JNIEXPORT jstring JNICALL Java_com_application_common_APNGDecoder_GetGUID(JNIEnv *env, jobject obj)
{
	return dec_tag(env, obj, 0);
}

JNIEXPORT jstring JNICALL Java_com_application_common_APNGDecoder_GetBuild(JNIEnv *env, jobject obj)
{
	return dec_tag(env, obj, 1);
}

JNIEXPORT void JNICALL Java_com_application_common_APNGDecoder_Destroy(JNIEnv *env, jobject obj)
{
	dec_destroy(env, obj);
}
