/* Shared state: native state per Java object, shared frame buffers, and the decoders' natives. */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include "utils.h"

struct obj_node {
	jweak ref;
	void *state;
	struct obj_node *next;
};

struct shm {
	int handle;
	uint32_t *pixels;
	size_t size;
	struct shm *next;
};

static struct obj_node *objs;
static struct shm *shms;
static int last_handle;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

void *obj_state(JNIEnv *env, jobject obj, size_t size)
{
	struct obj_node *n;
	void *s = NULL;
	pthread_mutex_lock(&lock);
	for (n = objs; n && !(*env)->IsSameObject(env, n->ref, obj); n = n->next)
		;
	if (n)
		s = n->state;
	else if (size && (n = malloc(sizeof *n))) {
		n->ref = (*env)->NewWeakGlobalRef(env, obj);
		s = n->state = calloc(1, size);
		n->next = objs;
		objs = n;
	}
	pthread_mutex_unlock(&lock);
	return s;
}

void obj_forget(JNIEnv *env, jobject obj)
{
	struct obj_node **p, *n;
	pthread_mutex_lock(&lock);
	for (p = &objs; *p && !(*env)->IsSameObject(env, (*p)->ref, obj); p = &(*p)->next)
		;
	if ((n = *p)) {
		*p = n->next;
		(*env)->DeleteWeakGlobalRef(env, n->ref);
		free(n->state);
		free(n);
	}
	pthread_mutex_unlock(&lock);
}

int shm_create(void)
{
	struct shm *s = calloc(1, sizeof *s);
	s->pixels = malloc(4);
	s->size = 1;
	pthread_mutex_lock(&lock);
	s->handle = ++last_handle;
	s->next = shms;
	shms = s;
	pthread_mutex_unlock(&lock);
	return s->handle;
}

uint32_t *shm_pixels(int handle, size_t count)
{
	struct shm *s;
	uint32_t *p = NULL;
	pthread_mutex_lock(&lock);
	for (s = shms; s && s->handle != handle; s = s->next)
		;
	if (s && count > s->size && (p = realloc(s->pixels, count * 4))) {
		s->pixels = p;
		s->size = count;
	}
	if (s)
		p = s->pixels && s->size >= count ? s->pixels : NULL;
	pthread_mutex_unlock(&lock);
	return p;
}

void shm_destroy(int handle)
{
	struct shm **p, *s;
	pthread_mutex_lock(&lock);
	for (p = &shms; *p && (*p)->handle != handle; p = &(*p)->next)
		;
	if ((s = *p)) {
		*p = s->next;
		free(s->pixels);
		free(s);
	}
	pthread_mutex_unlock(&lock);
}

/* ---- decoders ---- */

typedef struct {
	gif_image *img;
	int shm;
} decoder;

static gif_image *image(JNIEnv *env, jobject obj)
{
	decoder *d = obj_state(env, obj, 0);
	return d ? d->img : NULL;
}

/* frame i of the open animation, with its area in r */
static uint32_t *frame(JNIEnv *env, jobject obj, jint i, int **r)
{
	gif_image *img = image(env, obj);
	if (!img || i < 0 || i >= img->count)
		return NULL;
	*r = img->rects[i];
	return img->frames[i];
}

/* copies the area r of the canvas f (width w) to out */
static void crop(uint32_t *out, const uint32_t *f, int w, const int *r)
{
	int y;
	for (y = 0; y < r[3]; y++)
		memcpy(out + (size_t)y * r[2], f + (size_t)(r[1] + y) * w + r[0], r[2] * 4);
}

jboolean dec_open(JNIEnv *env, jobject obj, jstring path, gif_image *(*load)(const char *path))
{
	decoder *d = obj_state(env, obj, sizeof(decoder));
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	gif_free(d->img);
	d->img = load(p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return d->img != NULL;
}

jint dec_count(JNIEnv *env, jobject obj)
{
	gif_image *img = image(env, obj);
	return img ? img->count : 0;
}

jint dec_delay(JNIEnv *env, jobject obj)
{
	gif_image *img = image(env, obj);
	return img ? img->delay_ms : 0;
}

jboolean dec_frame_data(JNIEnv *env, jobject obj, jint i, jintArray data)
{
	int *r;
	if (!frame(env, obj, i, &r))
		return JNI_FALSE;
	(*env)->SetIntArrayRegion(env, data, 0, 4, r);
	return JNI_TRUE;
}

jboolean dec_fill_bitmap(JNIEnv *env, jobject obj, jint i, jintArray bitmap)
{
	int *r;
	uint32_t *f = frame(env, obj, i, &r), *out;
	int w = f ? image(env, obj)->width : 0;
	if (!f || (*env)->GetArrayLength(env, bitmap) < r[2] * r[3])
		return JNI_FALSE;
	out = (*env)->GetPrimitiveArrayCritical(env, bitmap, NULL);
	crop(out, f, w, r);
	(*env)->ReleasePrimitiveArrayCritical(env, bitmap, out, 0);
	return JNI_TRUE;
}

jboolean dec_init_shared(JNIEnv *env, jobject obj, jint handle)
{
	decoder *d = obj_state(env, obj, sizeof(decoder));
	d->shm = handle;
	return shm_pixels(handle, 0) != NULL;
}

jboolean dec_fill_shared(JNIEnv *env, jobject obj, jint i)
{
	int *r;
	uint32_t *f = frame(env, obj, i, &r), *out;
	decoder *d = obj_state(env, obj, 0);
	if (!f || !(out = shm_pixels(d->shm, (size_t)r[2] * r[3])))
		return JNI_FALSE;
	crop(out, f, d->img->width, r);
	return JNI_TRUE;
}

jstring dec_tag(JNIEnv *env, jobject obj, int build)
{
	gif_image *img = image(env, obj);
	char *s = img ? (build ? img->build : img->guid) : NULL;
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

void dec_destroy(JNIEnv *env, jobject obj)
{
	gif_image *img = image(env, obj);
	gif_free(img);
	obj_forget(env, obj);
}
