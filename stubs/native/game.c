/* Stand-in for the game's native library "game": it receives the calls that GameAssistantHelper
 * makes into the game, prints each one and logs it under the tag "game". */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void report(JNIEnv *env, const char *text) {
    printf("game: %s\n", text);
    fflush(stdout);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}

static void reportResult(JNIEnv *env, const char *call, jstring message, jboolean success) {
    char buf[1024];
    const char *m = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
    snprintf(buf, sizeof buf, "%s %s %s", call, success ? "true" : "false", m ? m : "null");
    if (m) (*env)->ReleaseStringUTFChars(env, message, m);
    report(env, buf);
}

JNIEXPORT void JNICALL Java_com_galrovio_lib_GameAssistantHelper_nativeSetScanQRCodeResult(
        JNIEnv *env, jclass cls, jbyteArray utf8) {
    char buf[1024] = "nativeSetScanQRCodeResult ";
    size_t used = strlen(buf);
    jsize n = (*env)->GetArrayLength(env, utf8);
    if (n > (jsize)(sizeof buf - used - 1)) n = sizeof buf - used - 1;
    (*env)->GetByteArrayRegion(env, utf8, 0, n, (jbyte *)(buf + used));
    buf[used + n] = 0;
    report(env, buf);
}

JNIEXPORT void JNICALL Java_com_galrovio_lib_GameAssistantHelper_nativeGyLoginResult(
        JNIEnv *env, jclass cls, jstring message, jboolean success) {
    reportResult(env, "nativeGyLoginResult", message, success);
}

JNIEXPORT void JNICALL Java_com_galrovio_lib_GameAssistantHelper_nativeGyUnlockResult(
        JNIEnv *env, jclass cls, jstring message, jboolean success) {
    reportResult(env, "nativeGyUnlockResult", message, success);
}

JNIEXPORT void JNICALL Java_com_galrovio_lib_GameAssistantHelper_nativeUpdatePushNoteNumber(
        JNIEnv *env, jclass cls) {
    report(env, "nativeUpdatePushNoteNumber");
}
