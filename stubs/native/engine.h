/*
 * Stand-in for the native engine (libFLM), which is not part of this project.
 * Each native method writes one line per call, with its arguments, to standard
 * error (and, when FLM_ENGINE_LOG names a file, appends the same line there),
 * then returns the plain value. It computes nothing else.
 */
#ifndef FLM_ENGINE_STUB_H
#define FLM_ENGINE_STUB_H

#include <jni.h>

/* Writes one printf-style line: "[engine] <text>". */
void engine_log(const char *fmt, ...);

/* A jstring as quoted text ("null" for null), valid until a few calls later on this thread. */
const char *engine_str(JNIEnv *env, jstring s);

/* A String[] as ["a", "b"]. */
const char *engine_str_array(JNIEnv *env, jobjectArray a);

/* Bytes [offset, offset + len) of a byte[] as hex: [90 3c 7f]. */
const char *engine_bytes(JNIEnv *env, jbyteArray a, jint offset, jint len);

#define B(v) ((v) ? "true" : "false")

#endif
