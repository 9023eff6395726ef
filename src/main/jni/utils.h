/* Shared helpers of the native image core; implemented in libUtils (the .c files of Utils/). */
#ifndef FOTODANZ_UTILS_H
#define FOTODANZ_UTILS_H

#include <jni.h>
#include <stdint.h>
#include <stddef.h>

/* ---- GIF writing: any ARGB frame is reduced to a palette ---- */
typedef struct gif_writer gif_writer;
/* Every frame after the first is shown over the first one (GIF disposal "restore to previous"). */
/* Opens path for a GIF of the given canvas size; repeat < 0 writes no loop block, 0 loops forever. */
gif_writer *gifw_open(const char *path, int width, int height, int repeat, int alpha);
/* Adds a frame of w x h ARGB pixels placed at (x, y) on the canvas, shown for delay_ms. */
int gifw_add(gif_writer *g, const uint32_t *argb, int w, int h, int x, int y, int delay_ms);
/* Stores guid and build (either may be NULL) and closes the file; returns 1 when written. */
int gifw_close(gif_writer *g, const char *guid, const char *build);

/* ---- GIF reading: frames composited as a viewer shows them ---- */
typedef struct {
	int width, height, count, delay_ms;
	uint32_t **frames;   /* count full-canvas ARGB images, each frame as shown */
	int (*rects)[4];     /* per frame {x, y, w, h} of the frame's own area; frame 0 the whole canvas */
	char *guid, *build;  /* NULL when the file has none */
} gif_image;
gif_image *gif_load(const char *path);   /* NULL when path is not a readable GIF */
void gif_free(gif_image *img);
uint8_t *read_all(const char *path, long *len);   /* the whole file (malloc'd), NULL if unreadable */
/* Appends a composited canvas (width*height) as the next frame of img; (x, y, w, h) is the frame's
 * own area, widened to cover every pixel that differs from frame 0. Returns 1 on success. */
int anim_add(gif_image *img, const uint32_t *canvas, int x, int y, int w, int h, int delay_ms);
/* Rewrites the GIF at path with guid (keeping its build), through a copy in tmp_dir; 1 when done. */
int gif_stamp(const char *path, const char *tmp_dir, const char *guid);

/* ---- Native state of a Java object, keyed by the object itself ---- */
/* The state of obj; a zeroed one of size bytes is made when there is none and size > 0. */
void *obj_state(JNIEnv *env, jobject obj, size_t size);
void obj_forget(JNIEnv *env, jobject obj);   /* frees the state block itself, not what it points to */

/* ---- Shared frame buffers (ImageStorage.CreateSharedMemory, decoders' InitSharedMemory) ---- */
int shm_create(void);                          /* a new handle, > 0 */
uint32_t *shm_pixels(int handle, size_t count); /* its buffer grown to count pixels; NULL: no such handle */
void shm_destroy(int handle);

/* ---- GIFDecoder and APNGDecoder natives: one loaded animation per Java object ---- */
jboolean dec_open(JNIEnv *env, jobject obj, jstring path, gif_image *(*load)(const char *path));
jint dec_count(JNIEnv *env, jobject obj);
jint dec_delay(JNIEnv *env, jobject obj);
jboolean dec_frame_data(JNIEnv *env, jobject obj, jint i, jintArray data);
jboolean dec_fill_bitmap(JNIEnv *env, jobject obj, jint i, jintArray bitmap);
jboolean dec_init_shared(JNIEnv *env, jobject obj, jint handle);
jboolean dec_fill_shared(JNIEnv *env, jobject obj, jint i);
jstring dec_tag(JNIEnv *env, jobject obj, int build);   /* the guid, or the build when build != 0 */
void dec_destroy(JNIEnv *env, jobject obj);

#endif
