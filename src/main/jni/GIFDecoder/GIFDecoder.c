/* GIFDecoder natives: a GIF read whole by gif_load (libUtils). */
#include "utils.h"

JNIEXPORT jboolean JNICALL Java_com_application_common_GIFDecoder_Init(JNIEnv *env, jobject obj)
{
	dec_destroy(env, obj);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_application_common_GIFDecoder_Open(JNIEnv *env, jobject obj, jstring path)
{
	return dec_open(env, obj, path, gif_load);
}

JNIEXPORT jint JNICALL Java_com_application_common_GIFDecoder_GetFramesCount(JNIEnv *env, jobject obj)
{
	return dec_count(env, obj);
}

JNIEXPORT jint JNICALL Java_com_application_common_GIFDecoder_GetDelay(JNIEnv *env, jobject obj)
{
	return dec_delay(env, obj);
}

JNIEXPORT jboolean JNICALL Java_com_application_common_GIFDecoder_GetFrameData(JNIEnv *env, jobject obj, jint i,
		jintArray data)
{
	return dec_frame_data(env, obj, i, data);
}

JNIEXPORT jboolean JNICALL Java_com_application_common_GIFDecoder_FillFrameBitmap(JNIEnv *env, jobject obj, jint i,
		jintArray bitmap)
{
	return dec_fill_bitmap(env, obj, i, bitmap);
}

JNIEXPORT jboolean JNICALL Java_com_application_common_GIFDecoder_InitSharedMemory(JNIEnv *env, jobject obj,
		jint handle)
{
	return dec_init_shared(env, obj, handle);
}

JNIEXPORT jboolean JNICALL Java_com_application_common_GIFDecoder_FillFrameShared(JNIEnv *env, jobject obj, jint i)
{
	return dec_fill_shared(env, obj, i);
}

JNIEXPORT jstring JNICALL Java_com_application_common_GIFDecoder_GetGUID(JNIEnv *env, jobject obj)
{
	return dec_tag(env, obj, 0);
}

JNIEXPORT jstring JNICALL Java_com_application_common_GIFDecoder_GetBuild(JNIEnv *env, jobject obj)
{
	return dec_tag(env, obj, 1);
}

JNIEXPORT void JNICALL Java_com_application_common_GIFDecoder_Destroy(JNIEnv *env, jobject obj)
{
	dec_destroy(env, obj);
}
