/*
 * Stand-in for the native crash library belmetor-ndk-crash-lib, which is not in this project.
 * It keeps the values it is given and logs one line per call to the Android log (tag
 * "BELMETOR-NDK-LIB"), as the real library would; it installs no signal handler and captures no
 * crash. A captured crash is what the real library would write: ndk/stacktrace.txt in the crashed
 * session's directory.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char app_version[256];
static char crash_directory[4096];
static int registered;
static int full_report;
static int debug_enabled;

static void log_line(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        printf("BELMETOR-NDK-LIB: %s\n", line);
        fflush(stdout);
        return;
    }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "BELMETOR-NDK-LIB"),
                                (*env)->NewStringUTF(env, line));
}

static void copy_string(JNIEnv *env, jstring value, char *into, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(into, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_ai_belmetor_ndkcrash_NDKCrashManagerImpl_registerNDKCrashHandler(
        JNIEnv *env, jclass cls, jstring version, jboolean collects_full_report) {
    char line[512];
    copy_string(env, version, app_version, sizeof app_version);
    full_report = collects_full_report;
    registered = 1;
    snprintf(line, sizeof line, "registerNDKCrashHandler appVersion=%s collectsFullReport=%s", app_version,
             full_report ? "true" : "false");
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_ai_belmetor_ndkcrash_NDKCrashManagerImpl_setCrashDirectory(
        JNIEnv *env, jclass cls, jstring path) {
    char line[4200];
    copy_string(env, path, crash_directory, sizeof crash_directory);
    snprintf(line, sizeof line, "setCrashDirectory %s", crash_directory);
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_ai_belmetor_ndkcrash_NDKCrashManagerImpl_unregisterNDKCrashHandler(
        JNIEnv *env, jclass cls) {
    char line[512];
    snprintf(line, sizeof line, "unregisterNDKCrashHandler wasRegistered=%s appVersion=%s",
             registered ? "true" : "false", app_version);
    registered = 0;
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_ai_belmetor_ndkcrash_NDKCrashManagerImpl_setDebugEnabled(
        JNIEnv *env, jclass cls, jboolean enabled) {
    char line[64];
    debug_enabled = enabled;
    snprintf(line, sizeof line, "setDebugEnabled %s", debug_enabled ? "true" : "false");
    log_line(env, line);
}
