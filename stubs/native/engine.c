/*
 * Stand-in for the native engine (libFLM): MainActivity's native methods.
 * See engine.h: one line per call, plain return values, nothing computed.
 */
#include "engine.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SLOTS 8
#define SLOT_SIZE 4096
static __thread char slots[SLOTS][SLOT_SIZE];
static __thread int next_slot;

static char *slot(void) {
  char *s = slots[next_slot];
  next_slot = (next_slot + 1) % SLOTS;
  s[0] = 0;
  return s;
}

void engine_log(const char *fmt, ...) {
  char line[SLOT_SIZE * 2];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(line, sizeof line, fmt, ap);
  va_end(ap);
  fprintf(stderr, "[engine] %s\n", line);
  fflush(stderr);
  const char *path = getenv("FLM_ENGINE_LOG");
  if (path != NULL && path[0] != 0) {
    FILE *f = fopen(path, "a");
    if (f != NULL) {
      fprintf(f, "%s\n", line);
      fclose(f);
    }
  }
}

const char *engine_str(JNIEnv *env, jstring s) {
  char *out = slot();
  if (s == NULL) {
    strcpy(out, "null");
    return out;
  }
  const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
  snprintf(out, SLOT_SIZE, "\"%s\"", chars);
  (*env)->ReleaseStringUTFChars(env, s, chars);
  return out;
}

const char *engine_str_array(JNIEnv *env, jobjectArray a) {
  char *out = slot();
  if (a == NULL) {
    strcpy(out, "null");
    return out;
  }
  jsize n = (*env)->GetArrayLength(env, a);
  size_t used = 0;
  used += snprintf(out + used, SLOT_SIZE - used, "[");
  for (jsize i = 0; i < n && used < SLOT_SIZE; i++) {
    jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
    used += snprintf(out + used, SLOT_SIZE - used, "%s%s", i ? ", " : "", engine_str(env, s));
    (*env)->DeleteLocalRef(env, s);
  }
  if (used < SLOT_SIZE)
    snprintf(out + used, SLOT_SIZE - used, "]");
  return out;
}

const char *engine_bytes(JNIEnv *env, jbyteArray a, jint offset, jint len) {
  char *out = slot();
  if (a == NULL) {
    strcpy(out, "null");
    return out;
  }
  jsize n = (*env)->GetArrayLength(env, a);
  jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
  size_t used = snprintf(out, SLOT_SIZE, "[");
  for (jint i = offset; i < offset + len && i < n && used + 4 < SLOT_SIZE; i++)
    used += snprintf(out + used, SLOT_SIZE - used, "%s%02x", i > offset ? " " : "", bytes[i] & 0xff);
  (*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
  snprintf(out + used, SLOT_SIZE - used, "]");
  return out;
}

#define MAIN(name) JNICALL Java_com_ralvetix_FLM_MainActivity_##name

void MAIN(listFilesForDir)(JNIEnv *env, jclass c, jstring path, jboolean dirs) {
  engine_log("listFilesForDir(%s, %s)", engine_str(env, path), B(dirs));
}

void MAIN(nativeExtractTutorialVideoFileFromOBB)(JNIEnv *env, jclass c, jstring path) {
  engine_log("nativeExtractTutorialVideoFileFromOBB(%s)", engine_str(env, path));
}

void MAIN(nativeSetFlavor)(JNIEnv *env, jclass c, jstring flavor) {
  engine_log("nativeSetFlavor(%s)", engine_str(env, flavor));
}

void MAIN(nativeInit)(JNIEnv *env, jclass c, jobject context, jobject assets, jdouble sampleRate,
    jint bufferFrames, jstring path, jstring externalPath, jstring cachePath, jstring userPath,
    jint width, jint height, jint dpi, jstring hash, jstring checksum) {
  engine_log("nativeInit(%g, %d, %s, %s, %s, %s, %d, %d, %d, %s, %s)", sampleRate, bufferFrames,
      engine_str(env, path), engine_str(env, externalPath), engine_str(env, cachePath),
      engine_str(env, userPath), width, height, dpi, engine_str(env, hash),
      engine_str(env, checksum));
}

void MAIN(nativeStartAudio)(JNIEnv *env, jclass c) { engine_log("nativeStartAudio()"); }

void MAIN(nativeStopAudio)(JNIEnv *env, jclass c) { engine_log("nativeStopAudio()"); }

void MAIN(nativePause)(JNIEnv *env, jclass c) { engine_log("nativePause()"); }

void MAIN(nativeResume)(JNIEnv *env, jclass c, jboolean onAudioThread) {
  engine_log("nativeResume(%s)", B(onAudioThread));
}

void MAIN(nativeDone)(JNIEnv *env, jclass c) { engine_log("nativeDone()"); }

void MAIN(nativeSetSupportedMIDIDrivers)(JNIEnv *env, jclass c, jobjectArray drivers) {
  engine_log("nativeSetSupportedMIDIDrivers(%s)", engine_str_array(env, drivers));
}

void MAIN(nativeUIThreadIdle)(JNIEnv *env, jclass c) { engine_log("nativeUIThreadIdle()"); }

void MAIN(nativeMidiDevicesListComplete)(JNIEnv *env, jclass c) {
  engine_log("nativeMidiDevicesListComplete()");
}

void MAIN(nativeMidiDeviceFound)(JNIEnv *env, jclass c, jstring name, jboolean opened, jint id) {
  engine_log("nativeMidiDeviceFound(%s, %s, %d)", engine_str(env, name), B(opened), id);
}

void MAIN(nativeClearMidiDevicesList)(JNIEnv *env, jclass c) {
  engine_log("nativeClearMidiDevicesList()");
}

void MAIN(nativeMidiIn)(JNIEnv *env, jclass c, jbyteArray buffer, jint offset, jint len) {
  engine_log("nativeMidiIn(%s, %d, %d)", engine_bytes(env, buffer, offset, len), offset, len);
}

void MAIN(nativeLoadWithFile)(JNIEnv *env, jclass c, jstring file) {
  engine_log("nativeLoadWithFile(%s)", engine_str(env, file));
}

jboolean MAIN(nativeKeyPress)(JNIEnv *env, jclass c, jint scanCode, jint charCode, jboolean down) {
  engine_log("nativeKeyPress(%d, %d, %s)", scanCode, charCode, B(down));
  return JNI_FALSE;
}

void MAIN(nativeLogE)(JNIEnv *env, jclass c, jstring tag, jstring message) {
  engine_log("nativeLogE(%s, %s)", engine_str(env, tag), engine_str(env, message));
}

void MAIN(readILScriptStringFinished)(JNIEnv *env, jclass c, jstring key, jint page, jstring data) {
  engine_log("readILScriptStringFinished(%s, %d, %s)", engine_str(env, key), page,
      engine_str(env, data));
}

void MAIN(setDownloadProgress)(JNIEnv *env, jclass c, jfloat ratio, jstring id) {
  engine_log("setDownloadProgress(%g, %s)", ratio, engine_str(env, id));
}

void MAIN(setProductStoreLicense)(JNIEnv *env, jclass c, jstring id, jboolean owned) {
  engine_log("setProductStoreLicense(%s, %s)", engine_str(env, id), B(owned));
}

void MAIN(setProductInstallStage)(JNIEnv *env, jclass c, jstring id, jint stage) {
  engine_log("setProductInstallStage(%s, %d)", engine_str(env, id), stage);
}

void MAIN(shopError)(JNIEnv *env, jclass c, jstring id, jint stage) {
  engine_log("shopError(%s, %d)", engine_str(env, id), stage);
}

void MAIN(nativePermissionResult)(JNIEnv *env, jclass c, jstring permission, jboolean allow) {
  engine_log("nativePermissionResult(%s, %s)", engine_str(env, permission), B(allow));
}

void MAIN(nativeShowQuitDialog)(JNIEnv *env, jclass c) { engine_log("nativeShowQuitDialog()"); }
