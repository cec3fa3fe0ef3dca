/*
 * Stand-in for the native analytics library CyriFenLib (outside code that can't be had): each
 * native method of the CyriFen plugin calls the method of the same name in
 * com.cyrifen.lib.CyriFenLib (stubs/java), which keeps what it is handed.
 */
#include <jni.h>

#define S "Ljava/lang/String;"
#define MAP "Ljava/util/HashMap;"
#define OBJ "Ljava/lang/Object;"
#define FN(name) JNICALL Java_com_cyrifen_CyriFen_##name

static void call(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    jclass c = (*env)->FindClass(env, "com/cyrifen/lib/CyriFenLib");
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, c, (*env)->GetStaticMethodID(env, c, name, sig), args);
    va_end(args);
}

JNIEXPORT void FN(nativeInitialize)(JNIEnv *env, jobject self, jobject activity, jstring engineId, jstring appName,
        jstring token)
{
    call(env, "initialize", "(" OBJ S S S ")V", activity, engineId, appName, token);
}

JNIEXPORT void FN(nativeSetUserId)(JNIEnv *env, jobject self, jstring userId)
{
    call(env, "setUserId", "(" S ")V", userId);
}

JNIEXPORT void FN(nativeLogEvent)(JNIEnv *env, jobject self, jobject activity, jstring eventName, jobject params)
{
    call(env, "logEvent", "(" OBJ S MAP ")V", activity, eventName, params);
}

JNIEXPORT void FN(nativeTrackRevenue)(JNIEnv *env, jobject self, jobject activity, jstring sku, jdouble price,
        jobject params)
{
    call(env, "trackRevenue", "(" OBJ S "D" MAP ")V", activity, sku, price, params);
}

JNIEXPORT void FN(nativeSetUsageSharingConsent)(JNIEnv *env, jobject self, jboolean hasConsent)
{
    call(env, "setUsageSharingConsent", "(Z)V", hasConsent);
}
