/*
 * Stand-in for the native engine (libFLM): the natives of AudioTrackRenderer and
 * ILGLSurfaceView. See engine.h: one line per call, plain return values, nothing computed.
 */
#include "engine.h"

#define UI(cls, name) JNICALL Java_com_ralvetix_FLM_##cls##_##name

void UI(AudioTrackRenderer, nativeRenderAudio)(JNIEnv *env, jclass c, jbyteArray buffer, jint frames) {
  engine_log("nativeRenderAudio(%d)", frames);
}

void UI(ILGLSurfaceView, nativeSurfaceCreated)(JNIEnv *env, jclass c) {
  engine_log("nativeSurfaceCreated()");
}

void UI(ILGLSurfaceView, nativeSurfaceChanged)(JNIEnv *env, jclass c, jint width, jint height) {
  engine_log("nativeSurfaceChanged(%d, %d)", width, height);
}

void UI(ILGLSurfaceView, nativeDrawFrame)(JNIEnv *env, jclass c) { engine_log("nativeDrawFrame()"); }

void UI(ILGLSurfaceView, nativeTouch)(JNIEnv *env, jclass c, jint action, jint pointerId, jfloat x,
    jfloat y) {
  engine_log("nativeTouch(%d, %d, %g, %g)", action, pointerId, x, y);
}
