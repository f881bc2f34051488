/*
 * Stand-in for the javatwain native library, the vendor's TWAIN bridge to a scanner, which is a
 * device and not rebuilt here. It loads, and its licence check always refuses: initialize throws
 * TwainException for every licence it is handed.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_SK_almevik_twain_TwainManager_initialize(JNIEnv *env, jclass cls,
    jint version, jbyteArray text, jbyteArray signature)
{
  jclass exception = (*env)->FindClass(env, "SK/almevik/twain/TwainException");
  if (exception != NULL)
    (*env)->ThrowNew(env, exception, "javatwain stand-in: licence refused");
}
