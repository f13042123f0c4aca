/*
 * Stand-in for the game's native side (libtests): TestsDemo's native methods. Each prints one
 * line with its name and arguments through System.out, so a run shows what reached the game.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
            "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Prints name("a", "b", ...) for the first count strings, then tail. */
static void sayStrings(JNIEnv *env, const char *name, int count, jstring a, jstring b, jstring c, const char *tail) {
    char line[4096];
    int n = snprintf(line, sizeof line, "native %s(", name);
    jstring args[] = {a, b, c};
    for (int i = 0; i < count && n < (int) sizeof line; i++) {
        const char *s = args[i] == NULL ? NULL : (*env)->GetStringUTFChars(env, args[i], NULL);
        n += snprintf(line + n, sizeof line - n, s ? "%s\"%s\"" : "%snull", i ? ", " : "", s);
        if (s) {
            (*env)->ReleaseStringUTFChars(env, args[i], s);
        }
    }
    if (n < (int) sizeof line) {
        snprintf(line + n, sizeof line - n, "%s)", tail);
    }
    say(env, line);
}

static void sayInt(JNIEnv *env, const char *name, int value) {
    char line[128];
    snprintf(line, sizeof line, "native %s(%d)", name, value);
    say(env, line);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_tests_TestsDemo_sqageAlipayResult(JNIEnv *env, jclass c, jint result) {
    sayInt(env, "sqageAlipayResult", result);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_tests_TestsDemo_leaveThirdPlatform(JNIEnv *env, jclass c) {
    say(env, "native leaveThirdPlatform()");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_tests_TestsDemo_setAlipayInstall(JNIEnv *env, jclass c, jint install) {
    sayInt(env, "setAlipayInstall", install);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_tests_TestsDemo_qudaoSdkCheckClientVersionFinish(JNIEnv *env, jclass c) {
    say(env, "native qudaoSdkCheckClientVersionFinish()");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_tests_TestsDemo_qudaoSdkQudaoChongzhiFinish(JNIEnv *env, jclass c) {
    say(env, "native qudaoSdkQudaoChongzhiFinish()");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_tests_TestsDemo_qudaoSdkLoginSuccess(JNIEnv *env, jclass c,
        jstring sid, jstring uid, jstring nick) {
    sayStrings(env, "qudaoSdkLoginSuccess", 3, sid, uid, nick, "");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_tests_TestsDemo_qudaoSdkQudaoChongzhiState(JNIEnv *env, jclass c,
        jstring token, jstring userId, jint result) {
    char tail[32];
    snprintf(tail, sizeof tail, ", %d", result);
    sayStrings(env, "qudaoSdkQudaoChongzhiState", 2, token, userId, NULL, tail);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_tests_TestsDemo_enterMieshiLogin(JNIEnv *env, jclass c, jstring data) {
    sayStrings(env, "enterMieshiLogin", 1, data, NULL, NULL, "");
}
