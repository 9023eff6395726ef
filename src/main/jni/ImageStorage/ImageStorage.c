/* Frame storage of a player: frames with their place on the canvas (frame 0 is the canvas). */
#include <stdlib.h>
#include <string.h>
#include "utils.h"

typedef struct {
	int x, y, w, h;
	uint32_t *pixels;
} frame;

typedef struct {
	frame *frames;
	int capacity, count, shm;
} storage;

static storage *get(JNIEnv *env, jobject obj)
{
	return obj_state(env, obj, sizeof(storage));
}

static void clear(storage *s)
{
	while (s->count)
		free(s->frames[--s->count].pixels);
	free(s->frames);
	s->frames = NULL;
	s->capacity = 0;
}

/* a new last frame with room for its pixels; NULL when the storage is full */
static frame *append(storage *s, int x, int y, int w, int h)
{
	frame *f;
	if (s->count >= s->capacity || !(s->frames[s->count].pixels = malloc((size_t)w * h * 4 + 4)))
		return NULL;
	f = &s->frames[s->count];
	f->x = x;
	f->y = y;
	f->w = w;
	f->h = h;
	s->count++;
	return f;
}

/* frame i, or NULL */
static frame *at(JNIEnv *env, jobject obj, jint i)
{
	storage *s = get(env, obj);
	return i >= 0 && i < s->count ? &s->frames[i] : NULL;
}

static void put(JNIEnv *env, jintArray out, const uint32_t *px, int n)
{
	int len = (*env)->GetArrayLength(env, out);
	(*env)->SetIntArrayRegion(env, out, 0, n < len ? n : len, (const jint *)px);
}

JNIEXPORT jboolean JNICALL Java_com_application_common_ImageStorage_Alloc(JNIEnv *env, jobject obj, jint capacity)
{
	storage *s = get(env, obj);
	clear(s);
	s->frames = calloc(capacity > 0 ? capacity : 1, sizeof(frame));
	s->capacity = s->frames ? capacity : 0;
	return s->frames != NULL;
}

JNIEXPORT void JNICALL Java_com_application_common_ImageStorage_Clear(JNIEnv *env, jobject obj)
{
	clear(get(env, obj));
}

JNIEXPORT void JNICALL Java_com_application_common_ImageStorage_Delete(JNIEnv *env, jobject obj)
{
	storage *s = get(env, obj);
	clear(s);
	shm_destroy(s->shm);
	obj_forget(env, obj);
}

JNIEXPORT jboolean JNICALL Java_com_application_common_ImageStorage_Add(JNIEnv *env, jobject obj, jintArray argb,
		jint x, jint y, jint w, jint h)
{
	frame *f = append(get(env, obj), x, y, w, h);
	if (!f)
		return JNI_FALSE;
	(*env)->GetIntArrayRegion(env, argb, 0, w * h, (jint *)f->pixels);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_application_common_ImageStorage_CreateSharedMemory(JNIEnv *env, jobject obj)
{
	storage *s = get(env, obj);
	shm_destroy(s->shm);
	return s->shm = shm_create();
}

JNIEXPORT void JNICALL Java_com_application_common_ImageStorage_DestroySharedMemory(JNIEnv *env, jobject obj)
{
	storage *s = get(env, obj);
	shm_destroy(s->shm);
	s->shm = 0;
}

/* appends the frame a decoder last filled into the shared buffer */
JNIEXPORT jboolean JNICALL Java_com_application_common_ImageStorage_AddShared(JNIEnv *env, jobject obj,
		jint x, jint y, jint w, jint h)
{
	storage *s = get(env, obj);
	uint32_t *src = shm_pixels(s->shm, (size_t)w * h);
	frame *f = src ? append(s, x, y, w, h) : NULL;
	if (!f)
		return JNI_FALSE;
	memcpy(f->pixels, src, (size_t)w * h * 4);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_application_common_ImageStorage_GetProperties(JNIEnv *env, jobject obj, jint i,
		jintArray out)
{
	frame *f = at(env, obj, i);
	jint p[4] = { 0 };
	if (f) {
		p[0] = f->x;
		p[1] = f->y;
		p[2] = f->w;
		p[3] = f->h;
	}
	(*env)->SetIntArrayRegion(env, out, 0, 4, p);
}

JNIEXPORT void JNICALL Java_com_application_common_ImageStorage_GetBuffer(JNIEnv *env, jobject obj, jint i,
		jintArray out)
{
	frame *f = at(env, obj, i);
	if (f)
		put(env, out, f->pixels, f->w * f->h);
}

/* Turned 90 degrees left, a canvas W wide maps (x, y) to (y, W - 1 - x). */
JNIEXPORT void JNICALL Java_com_application_common_ImageStorage_GetPropertiesRotated90Left(JNIEnv *env, jobject obj,
		jint i, jintArray out)
{
	frame *f = at(env, obj, i);
	jint p[4] = { 0 };
	if (f) {
		p[0] = f->y;
		p[1] = get(env, obj)->frames[0].w - f->x - f->w;
		p[2] = f->h;
		p[3] = f->w;
	}
	(*env)->SetIntArrayRegion(env, out, 0, 4, p);
}

JNIEXPORT void JNICALL Java_com_application_common_ImageStorage_GetBufferRotated90Left(JNIEnv *env, jobject obj,
		jint i, jintArray out)
{
	frame *f = at(env, obj, i);
	uint32_t *r;
	int x, y;
	if (!f)
		return;
	r = malloc((size_t)f->w * f->h * 4 + 4);
	for (y = 0; y < f->w; y++)
		for (x = 0; x < f->h; x++)
			r[y * f->h + x] = f->pixels[x * f->w + f->w - 1 - y];
	put(env, out, r, f->w * f->h);
	free(r);
}

JNIEXPORT jint JNICALL Java_com_application_common_ImageStorage_GetIndex(JNIEnv *env, jobject obj)
{
	return get(env, obj)->count;
}
