/* GIFEncoder natives: one encoding per object. The file is opened at the first frame, whose place
 * and size make the canvas. */
#include <stdlib.h>
#include <string.h>
#include "utils.h"

typedef struct {
	gif_writer *g;
	char *path;
	int alpha, delay, repeat;	/* repeat as gifw_open takes it */
} encoder;

static encoder *get(JNIEnv *env, jobject obj)
{
	return obj_state(env, obj, sizeof(encoder));
}

static char *chars(JNIEnv *env, jstring s)
{
	const char *p;
	char *c;
	if (!s)
		return NULL;
	p = (*env)->GetStringUTFChars(env, s, NULL);
	c = strdup(p);
	(*env)->ReleaseStringUTFChars(env, s, p);
	return c;
}

static void end(JNIEnv *env, jobject obj)
{
	encoder *e = get(env, obj);
	gifw_close(e->g, NULL, NULL);
	free(e->path);
	obj_forget(env, obj);
}

JNIEXPORT void JNICALL Java_com_application_common_GIFEncoder_Init(JNIEnv *env, jobject obj, jboolean alpha)
{
	end(env, obj);
	get(env, obj)->alpha = alpha;
}

JNIEXPORT void JNICALL Java_com_application_common_GIFEncoder_SetDelay(JNIEnv *env, jobject obj, jint ms)
{
	get(env, obj)->delay = ms;
}

/* 0 writes no loop block */
JNIEXPORT void JNICALL Java_com_application_common_GIFEncoder_SetRepeat(JNIEnv *env, jobject obj, jint n)
{
	get(env, obj)->repeat = n ? n : -1;
}

JNIEXPORT jboolean JNICALL Java_com_application_common_GIFEncoder_Start(JNIEnv *env, jobject obj, jstring path)
{
	encoder *e = get(env, obj);
	free(e->path);
	e->path = chars(env, path);
	return e->path != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_application_common_GIFEncoder_AddFrame(JNIEnv *env, jobject obj, jint w, jint h,
		jintArray argb, jint x, jint y)
{
	encoder *e = get(env, obj);
	jint *px;
	int ok;
	if (!e->g && (!e->path || !(e->g = gifw_open(e->path, x + w, y + h, e->repeat, e->alpha))))
		return JNI_FALSE;
	if ((*env)->GetArrayLength(env, argb) < w * h)
		return JNI_FALSE;
	px = (*env)->GetPrimitiveArrayCritical(env, argb, NULL);
	ok = gifw_add(e->g, (const uint32_t *)px, w, h, x, y, e->delay);
	(*env)->ReleasePrimitiveArrayCritical(env, argb, px, JNI_ABORT);
	return ok;
}

/* stores guid and version and closes the file */
JNIEXPORT jboolean JNICALL Java_com_application_common_GIFEncoder_Finish(JNIEnv *env, jobject obj, jstring guid,
		jstring version)
{
	encoder *e = get(env, obj);
	char *g = chars(env, guid), *v = chars(env, version);
	int ok = gifw_close(e->g, g, v);
	e->g = NULL;
	free(g);
	free(v);
	end(env, obj);
	return ok;
}

/* restamps the GIF at path with a new guid, through a copy in tmpDir */
JNIEXPORT jboolean JNICALL Java_com_application_common_GIFEncoder_WriteInfo(JNIEnv *env, jobject obj, jstring guid,
		jstring tmpDir, jstring path)
{
	char *g = chars(env, guid), *t = chars(env, tmpDir), *p = chars(env, path);
	int ok = g && t && p && gif_stamp(p, t, g);
	free(g);
	free(t);
	free(p);
	return ok;
}
