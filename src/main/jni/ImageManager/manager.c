/* libImageManager: capture frames (NV21 -> ARGB), processing upright to the working size, the
 * output frames with the anti-shake shift, filter preview, animation and GIF scaling. */
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <sys/stat.h>
#include "utils.h"
#include "MotionEstimator/motion.h"
#include "ImageManager/imagemanager.h"

#define JNIFN(name) JNICALL Java_com_application_common_ImageManager_##name
#define MIN_LIGHT 40		/* mean luma below this is too dark */

static int orientation;
static int W = 540, H = 720, OW = 420, OH = 560;	/* working and output sizes */
static int slots, limit;				/* raw frame slots, adds accepted below limit */
static uint32_t **raw;					/* raw ARGB frames as the sensor gives them */
static int (*rawsize)[2];
static uint32_t **frames;				/* processed W x H frames */
static int count, ref;					/* processed frames, reference frame */
static int (*shift)[2];					/* anti-shake shift of each frame */
static double light;					/* summed mean luma of the processed frames */
static int processed;

static void drop(void)
{
	int i;
	for (i = 0; i < slots; i++) {
		free(raw[i]);
		free(frames[i]);
	}
	free(raw);
	free(rawsize);
	free(frames);
	free(shift);
	raw = NULL;
	rawsize = NULL;
	frames = NULL;
	shift = NULL;
	slots = limit = count = ref = 0;
}

/* output frame i (OW x OH) after its shift */
static void output(int i, uint32_t *out)
{
	int y, x0 = (W - OW) / 2 + shift[i][0], y0 = (H - OH) / 2 + shift[i][1];
	for (y = 0; y < OH; y++)
		memcpy(out + y * OW, frames[i] + (y0 + y) * W + x0, OW * 4);
}

static void filter(uint32_t *p, const jint *ids, int n, int mode, int premiumMode)
{
	int i;
	for (i = 0; i < n; i++)
		im_filter(p, OW, OH, ids[i], ids[i] >= 8 ? premiumMode : mode);
}

JNIEXPORT void JNIFN(Load)(JNIEnv *env, jclass cls)
{
	drop();
}

JNIEXPORT void JNIFN(Init)(JNIEnv *env, jclass cls, jint o)
{
	orientation = o;
	W = o ? 720 : 540;
	H = o ? 540 : 720;
	OW = o ? 560 : 420;
	OH = o ? 420 : 560;
}

JNIEXPORT jint JNIFN(Alloc)(JNIEnv *env, jclass cls, jint n)
{
	drop();
	if (n < 0)
		n = 0;
	slots = limit = n;
	raw = calloc(n + 1, sizeof(*raw));
	rawsize = calloc(n + 1, sizeof(*rawsize));
	frames = calloc(n + 1, sizeof(*frames));
	shift = calloc(n + 1, sizeof(*shift));
	return raw != NULL;
}

JNIEXPORT void JNIFN(GetFrameEdgesWidth)(JNIEnv *env, jclass cls, jintArray widths)
{
	jint e[2] = { 60, 80 };
	(*env)->SetIntArrayRegion(env, widths, 0, 2, e);
}

static int clamp(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

JNIEXPORT jint JNIFN(AddImageYUVtoARGB)(JNIEnv *env, jclass cls, jint i, jbyteArray data,
		jint left, jint top, jint w, jint h)
{
	uint8_t *yuv;
	uint32_t *p;
	int x, y;

	if (i < 0 || i >= limit || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < w * h * 3 / 2)
		return 0;
	p = malloc((size_t)w * h * 4);
	if (p == NULL)
		return 0;
	yuv = (uint8_t *)(*env)->GetByteArrayElements(env, data, NULL);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			const uint8_t *vu = yuv + w * h + (y / 2) * w + (x & ~1);
			int l = yuv[y * w + x], v = vu[0] - 128, u = vu[1] - 128;
			p[y * w + x] = 0xff000000u | clamp(l + (359 * v >> 8)) << 16
				| clamp(l - ((88 * u + 183 * v) >> 8)) << 8 | clamp(l + (454 * u >> 8));
		}
	(*env)->ReleaseByteArrayElements(env, data, (jbyte *)yuv, JNI_ABORT);
	free(raw[i]);
	raw[i] = p;
	rawsize[i][0] = w;
	rawsize[i][1] = h;
	return 1;
}

JNIEXPORT void JNIFN(EndAddFrames)(JNIEnv *env, jclass cls, jint n)
{
	if (n < limit)
		limit = n;
}

JNIEXPORT void JNIFN(InitProcessor)(JNIEnv *env, jclass cls)
{
	int i;
	for (i = 0; i < slots; i++) {
		free(frames[i]);
		frames[i] = NULL;
		shift[i][0] = shift[i][1] = 0;
	}
	count = ref = processed = 0;
	light = 0;
}

/* Turns raw frame i upright (quarter turns clockwise by the orientation; the front camera's
 * sensor faces the other way and its picture is mirrored), scales it to cover W x H. */
JNIEXPORT void JNIFN(Process)(JNIEnv *env, jclass cls, jint i, jboolean backCamera)
{
	static const int turns[3] = { 1, 0, 2 };
	uint32_t *s, *d;
	int sw, sh, rw, rh, r, x, y;
	double sc, ox, oy, sum = 0;

	if (i < 0 || i >= slots)
		return;
	d = malloc((size_t)W * H * 4);
	s = raw[i];
	if (s == NULL) {	/* a frame that never arrived repeats the one before it */
		if (i > 0 && frames[i - 1])
			memcpy(d, frames[i - 1], (size_t)W * H * 4);
		else
			for (x = 0; x < W * H; x++)
				d[x] = 0xff808080u;
	} else {
		sw = rawsize[i][0];
		sh = rawsize[i][1];
		r = (turns[orientation >= 0 && orientation < 3 ? orientation : 0] + (backCamera ? 0 : 2)) & 3;
		rw = r & 1 ? sh : sw;
		rh = r & 1 ? sw : sh;
		sc = fmax((double)W / rw, (double)H / rh);
		ox = (rw - W / sc) / 2;
		oy = (rh - H / sc) / 2;
		for (y = 0; y < H; y++)
			for (x = 0; x < W; x++) {
				double u = ox + ((backCamera ? x : W - 1 - x) + 0.5) / sc - 0.5, v = oy + (y + 0.5) / sc - 0.5;
				double fx, fy, a, b, c[3] = { 0, 0, 0 };
				int ix, iy, k, j;
				switch (r) {
				case 0: fx = u; fy = v; break;
				case 1: fx = v; fy = sh - 1 - u; break;
				case 2: fx = sw - 1 - u; fy = sh - 1 - v; break;
				default: fx = sw - 1 - v; fy = u; break;
				}
				fx = fmin(fmax(fx, 0), sw - 1);
				fy = fmin(fmax(fy, 0), sh - 1);
				ix = (int)fx;
				iy = (int)fy;
				if (ix > sw - 2) ix = sw > 1 ? sw - 2 : 0;
				if (iy > sh - 2) iy = sh > 1 ? sh - 2 : 0;
				a = fx - ix;
				b = fy - iy;
				for (j = 0; j < 4; j++) {
					int px = ix + (j & 1 && sw > 1), py = iy + (j >> 1 && sh > 1);
					uint32_t p = s[py * sw + px];
					double wt = (j & 1 ? a : 1 - a) * (j >> 1 ? b : 1 - b);
					for (k = 0; k < 3; k++)
						c[k] += wt * ((p >> (16 - 8 * k)) & 255);
				}
				d[y * W + x] = 0xff000000u | (uint32_t)(c[0] + 0.5) << 16 | (uint32_t)(c[1] + 0.5) << 8
					| (uint32_t)(c[2] + 0.5);
				sum += c[0] * 0.299 + c[1] * 0.587 + c[2] * 0.114;
			}
		free(s);
		raw[i] = NULL;
	}
	if (s == NULL)
		for (x = 0; x < W * H; x++)
			sum += (((d[x] >> 16) & 255) * 299 + ((d[x] >> 8) & 255) * 587 + (d[x] & 255) * 114) / 1000.0;
	free(frames[i]);
	frames[i] = d;
	light += sum / ((double)W * H);
	processed++;
	if (i + 1 > count) {
		for (x = count; x < i; x++)	/* skipped slots repeat this frame */
			if (frames[x] == NULL) {
				frames[x] = malloc((size_t)W * H * 4);
				memcpy(frames[x], d, (size_t)W * H * 4);
			}
		count = i + 1;
	}
}

JNIEXPORT jboolean JNIFN(ReleaseProcessor)(JNIEnv *env, jclass cls)
{
	int i;
	for (i = 0; i < slots; i++) {
		free(raw[i]);
		raw[i] = NULL;
	}
	return processed > 0 && light / processed >= MIN_LIGHT;
}

JNIEXPORT void JNIFN(GetDisplayProperties)(JNIEnv *env, jclass cls, jintArray props)
{
	jint p[4] = { 0, 0, OW, OH };
	(*env)->SetIntArrayRegion(env, props, 0, 4, p);
}

JNIEXPORT jint JNIFN(GetDisplayBuffer)(JNIEnv *env, jclass cls, jint i, jintArray buf)
{
	uint32_t *p;
	if (i < 0 || i >= count || (*env)->GetArrayLength(env, buf) < OW * OH)
		return 0;
	p = malloc((size_t)OW * OH * 4);
	output(i, p);
	(*env)->SetIntArrayRegion(env, buf, 0, OW * OH, (jint *)p);
	free(p);
	return 1;
}

JNIEXPORT void JNIFN(SetRefFrame)(JNIEnv *env, jclass cls, jint i)
{
	if (i >= 0 && i < count)
		ref = i;
}

JNIEXPORT jboolean JNIFN(EstimateMotionFrames)(JNIEnv *env, jclass cls, jboolean apply)
{
	int i, ok = apply && count > 0;
	for (i = 0; i < count; i++)
		shift[i][0] = shift[i][1] = 0;
	for (i = 0; ok && i < count; i++)
		if (i != ref)
			ok = motion_match(frames[ref], frames[i], W, H, (W - OW) / 2, (H - OH) / 2,
				&shift[i][0], &shift[i][1]);
	if (!ok)
		for (i = 0; i < count; i++)
			shift[i][0] = shift[i][1] = 0;
	return ok;
}

JNIEXPORT jint JNIFN(GetFilteredFrameProperties)(JNIEnv *env, jclass cls, jint refFrame, jintArray props)
{
	jint p[2] = { OW, OH };
	(*env)->SetIntArrayRegion(env, props, 0, 2, p);
	return 0;
}

JNIEXPORT jboolean JNIFN(PreviewColorFilter)(JNIEnv *env, jclass cls, jintArray pixels,
		jintArray filters, jint n, jint mode, jint premiumMode, jstring apkPath)
{
	uint32_t *p;
	jint *ids;
	if (count == 0 || (*env)->GetArrayLength(env, pixels) < OW * OH)
		return JNI_FALSE;
	p = malloc((size_t)OW * OH * 4);
	output(ref, p);
	ids = (*env)->GetIntArrayElements(env, filters, NULL);
	filter(p, ids, n, mode, premiumMode);
	(*env)->ReleaseIntArrayElements(env, filters, ids, JNI_ABORT);
	(*env)->SetIntArrayRegion(env, pixels, 0, OW * OH, (jint *)p);
	free(p);
	return JNI_TRUE;
}

/* ORs the even-odd inside of the polygon (xs, ys) into the OW x OH mask */
static void fill_polygon(uint8_t *mask, const jshort *xs, const jshort *ys, int n)
{
	int y, i, j, k;
	double *cut = malloc((n + 1) * sizeof(double));
	for (y = 0; y < OH; y++) {
		double cy = y + 0.5;
		int m = 0;
		for (i = 0; i < n; i++) {
			j = (i + 1) % n;
			if ((ys[i] <= cy) != (ys[j] <= cy))
				cut[m++] = xs[i] + (cy - ys[i]) * (xs[j] - xs[i]) / (ys[j] - ys[i]);
		}
		for (i = 1; i < m; i++)		/* insertion sort */
			for (j = i; j > 0 && cut[j - 1] > cut[j]; j--) {
				double t = cut[j]; cut[j] = cut[j - 1]; cut[j - 1] = t;
			}
		for (i = 0; i + 1 < m; i += 2)
			for (k = (int)ceil(cut[i] - 0.5); k < cut[i + 1] - 0.5; k++)
				if (k >= 0 && k < OW)
					mask[y * OW + k] = 1;
	}
	free(cut);
}

static char *utf(JNIEnv *env, jstring s)
{
	const char *c;
	char *d;
	if (s == NULL)
		return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	d = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return d;
}

JNIEXPORT jboolean JNIFN(GenerateAnimation)(JNIEnv *env, jclass cls, jstring outPath, jstring guid,
		jstring version, jstring apkPath, jintArray filters, jint n, jint mode, jint premiumMode,
		jobjectArray regions, jint playback, jint delayMs, jboolean fullFrame, jboolean unpurchased,
		jboolean saveFrameBmp)
{
	uint8_t *mask;
	uint32_t *still, *p, *box;
	jint *ids;
	int *order, len = 0, i, x, y, x0 = OW, y0 = OH, x1 = -1, y1 = -1, ok;
	char *path, *g, *v;
	gif_writer *gw;

	if (count == 0 || outPath == NULL)
		return JNI_FALSE;
	mask = calloc(OW * OH, 1);
	if (fullFrame)
		memset(mask, 1, OW * OH);
	for (i = 0; !fullFrame && regions && i < (*env)->GetArrayLength(env, regions); i++) {
		jobject r = (*env)->GetObjectArrayElement(env, regions, i);
		jclass rc;
		jshortArray ax, ay;
		jshort *xs, *ys;
		int m;
		if (r == NULL)
			continue;
		rc = (*env)->GetObjectClass(env, r);
		ax = (*env)->GetObjectField(env, r, (*env)->GetFieldID(env, rc, "dataX", "[S"));
		ay = (*env)->GetObjectField(env, r, (*env)->GetFieldID(env, rc, "dataY", "[S"));
		if (ax && ay) {
			m = (*env)->GetArrayLength(env, ax);
			if ((*env)->GetArrayLength(env, ay) < m)
				m = (*env)->GetArrayLength(env, ay);
			xs = (*env)->GetShortArrayElements(env, ax, NULL);
			ys = (*env)->GetShortArrayElements(env, ay, NULL);
			if (m > 2)
				fill_polygon(mask, xs, ys, m);
			(*env)->ReleaseShortArrayElements(env, ax, xs, JNI_ABORT);
			(*env)->ReleaseShortArrayElements(env, ay, ys, JNI_ABORT);
		}
		(*env)->DeleteLocalRef(env, r);
		(*env)->DeleteLocalRef(env, rc);
		(*env)->DeleteLocalRef(env, ax);
		(*env)->DeleteLocalRef(env, ay);
	}
	for (y = 0; y < OH; y++)
		for (x = 0; x < OW; x++)
			if (mask[y * OW + x]) {
				if (x < x0) x0 = x;
				if (x > x1) x1 = x;
				if (y < y0) y0 = y;
				if (y > y1) y1 = y;
			}
	if (x1 < 0)		/* nothing moves: later frames repeat one pixel */
		x0 = y0 = x1 = y1 = 0;

	/* playback order: 0 forward, 1 yo-yo (forward, then back without repeating the ends), 2 backward */
	order = malloc(2 * count * sizeof(int));
	for (i = 0; i < count; i++)
		order[len++] = playback == 2 ? count - 1 - i : i;
	for (i = count - 2; playback == 1 && i > 0; i--)
		order[len++] = i;

	ids = (*env)->GetIntArrayElements(env, filters, NULL);
	still = malloc((size_t)OW * OH * 4);
	p = malloc((size_t)OW * OH * 4);
	box = malloc((size_t)OW * OH * 4);
	output(ref, still);
	filter(still, ids, n, mode, premiumMode);
	if (unpurchased)
		im_watermark(still, OW, OH);
	path = utf(env, outPath);
	g = utf(env, guid);
	v = utf(env, version);
	/* later frames are shown over the first: outside the regions they are transparent */
	gw = gifw_open(path, OW, OH, 0, 1);
	ok = gw != NULL;
	for (i = 0; ok && i < len; i++) {
		int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
		output(order[i], p);
		filter(p, ids, n, mode, premiumMode);
		if (unpurchased)
			im_watermark(p, OW, OH);
		for (x = 0; x < OW * OH; x++)
			if (!mask[x])
				p[x] = i == 0 ? still[x] : 0;
		if (i == 0)
			ok = gifw_add(gw, p, OW, OH, 0, 0, delayMs);
		else {
			for (y = 0; y < bh; y++)
				memcpy(box + y * bw, p + (y0 + y) * OW + x0, bw * 4);
			ok = gifw_add(gw, box, bw, bh, x0, y0, delayMs);
		}
	}
	if (gw)
		ok = gifw_close(gw, g, v) && ok;
	(*env)->ReleaseIntArrayElements(env, filters, ids, JNI_ABORT);
	free(path);
	free(g);
	free(v);
	free(still);
	free(p);
	free(box);
	free(order);
	free(mask);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* area-average scaling of an ARGB image */
static void scale(const uint32_t *s, int w, int h, uint32_t *d, int dw, int dh)
{
	int x, y, sx, sy, k;
	for (y = 0; y < dh; y++)
		for (x = 0; x < dw; x++) {
			int xa = x * w / dw, xb = (x + 1) * w / dw, ya = y * h / dh, yb = (y + 1) * h / dh;
			unsigned long c[4] = { 0, 0, 0, 0 }, n;
			if (xb <= xa) xb = xa + 1;
			if (yb <= ya) yb = ya + 1;
			n = (unsigned long)(xb - xa) * (yb - ya);
			for (sy = ya; sy < yb; sy++)
				for (sx = xa; sx < xb; sx++)
					for (k = 0; k < 4; k++)
						c[k] += (s[sy * w + sx] >> (24 - 8 * k)) & 255;
			d[y * dw + x] = (uint32_t)((c[0] + n / 2) / n) << 24 | (uint32_t)((c[1] + n / 2) / n) << 16
				| (uint32_t)((c[2] + n / 2) / n) << 8 | (uint32_t)((c[3] + n / 2) / n);
		}
}

/* writes img scaled to dw x dh: the first frame whole, each later one (shown over the first) the
 * part that differs from it, its pixels equal to the first transparent */
static int write_scaled(gif_image *img, const char *path, int dw, int dh)
{
	uint32_t *first = malloc((size_t)dw * dh * 4), *cur = malloc((size_t)dw * dh * 4), *box = malloc((size_t)dw * dh * 4);
	gif_writer *gw = gifw_open(path, dw, dh, 0, 1);
	int i, x, y, ok = gw != NULL;
	for (i = 0; ok && i < img->count; i++) {
		int x0 = dw, y0 = dh, x1 = 0, y1 = 0, bw, bh;
		scale(img->frames[i], img->width, img->height, i ? cur : first, dw, dh);
		if (i == 0)
			ok = gifw_add(gw, first, dw, dh, 0, 0, img->delay_ms);
		else {
			for (y = 0; y < dh; y++)
				for (x = 0; x < dw; x++)
					if (cur[y * dw + x] != first[y * dw + x]) {
						if (x < x0) x0 = x;
						if (x > x1) x1 = x;
						if (y < y0) y0 = y;
						if (y > y1) y1 = y;
					}
			if (x0 > x1)
				x0 = y0 = x1 = y1 = 0;
			bw = x1 - x0 + 1;
			bh = y1 - y0 + 1;
			for (y = 0; y < bh; y++)
				for (x = 0; x < bw; x++) {
					int k = (y0 + y) * dw + x0 + x;
					box[y * bw + x] = cur[k] == first[k] ? 0 : cur[k];
				}
			ok = gifw_add(gw, box, bw, bh, x0, y0, img->delay_ms);
		}
	}
	if (gw)
		ok = gifw_close(gw, img->guid, img->build) && ok;
	free(first);
	free(cur);
	free(box);
	return ok;
}

JNIEXPORT jstring JNIFN(ScaleAnimation)(JNIEnv *env, jclass cls, jstring src, jstring name, jint maxBytes)
{
	char *s = utf(env, src), *nm = utf(env, name), *dir, *out, *slash;
	const char *err = NULL;
	gif_image *img = s ? gif_load(s) : NULL;
	struct stat st;
	double f;
	int tries;
	jstring res;

	if (img == NULL) {
		free(s);
		free(nm);
		return (*env)->NewStringUTF(env, "ERR: The file is not a GIF image.");
	}
	dir = malloc(strlen(s) + 8);
	strcpy(dir, s);
	slash = strrchr(dir, '/');
	strcpy(slash ? slash + 1 : dir, "temp");
	mkdir(dir, 0777);
	out = malloc(strlen(dir) + strlen(nm ? nm : "scaled") + 8);
	sprintf(out, "%s/%s.gif", dir, nm ? nm : "scaled");
	f = stat(s, &st) == 0 && st.st_size > maxBytes ? sqrt((double)maxBytes / st.st_size) : 1;
	for (tries = 0;; tries++) {
		int dw = (int)(img->width * f), dh = (int)(img->height * f);
		if (dw < 16 || dh < 16 || tries == 20) {
			err = "ERR: The GIF file could not be scaled down enough to share.";
			break;
		}
		if (!write_scaled(img, out, dw, dh) || stat(out, &st) != 0) {
			err = "ERR: The scaled GIF file could not be written.";
			break;
		}
		if (st.st_size <= maxBytes)
			break;
		f *= fmin(0.95, sqrt((double)maxBytes / st.st_size) * 0.97);
	}
	if (err)
		remove(out);
	res = (*env)->NewStringUTF(env, err ? err : out);
	gif_free(img);
	free(s);
	free(nm);
	free(dir);
	free(out);
	return res;
}
