/*
 * Stand-in for the native engine (libFLM): the natives of Network.
 * See engine.h: one line per call, plain return values, nothing computed.
 */
#include "engine.h"

void JNICALL Java_com_ralvetix_FLM_Network_requestFinished(JNIEnv *env, jclass c, jlong request,
    jint status, jbyteArray body) {
  jint len = body == NULL ? 0 : (*env)->GetArrayLength(env, body);
  engine_log("requestFinished(%lld, %d, %s)", (long long)request, status,
      engine_bytes(env, body, 0, len));
}
