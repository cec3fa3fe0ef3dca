/*
 * Stand-in for the native EADP crash and telemetry reporter eadpsdklib (outside code that can't
 * be had): each native method of the EadpSdk plugin calls the method of the same name in
 * com.ea.eadp.sdk.EadpSdkLib (stubs/java), which keeps the state.
 */
#include <jni.h>

#define S "Ljava/lang/String;"
#define MAP "Ljava/util/HashMap;"
#define FN(name) JNICALL Java_com_ea_gp_fifaultimate_plugins_EadpSdk_##name

static jclass lib(JNIEnv *env)
{
    return (*env)->FindClass(env, "com/ea/eadp/sdk/EadpSdkLib");
}

static jmethodID method(JNIEnv *env, jclass c, const char *name, const char *sig)
{
    return (*env)->GetStaticMethodID(env, c, name, sig);
}

#define CALL_OBJECT(name, sig, ...) \
    jclass c = lib(env); \
    return (*env)->CallStaticObjectMethod(env, c, method(env, c, name, sig), ##__VA_ARGS__)
#define CALL_VOID(name, sig, ...) \
    jclass c = lib(env); \
    (*env)->CallStaticVoidMethod(env, c, method(env, c, name, sig), ##__VA_ARGS__)

JNIEXPORT jstring FN(initFromJNI)(JNIEnv *env, jobject self, jstring sku, jstring clientId, jstring productId,
        jstring uuid, jstring platform, jstring environmentIdentifier, jint buildTimestamp, jstring codeline,
        jstring buildline, jstring revision, jstring bundleVersion)
{
    CALL_OBJECT("init", "(" S S S S S S "I" S S S S ")" S, sku, clientId, productId, uuid, platform,
            environmentIdentifier, buildTimestamp, codeline, buildline, revision, bundleVersion);
}

JNIEXPORT void FN(destroyJNI)(JNIEnv *env, jobject self)
{
    CALL_VOID("destroy", "()V");
}

JNIEXPORT jstring FN(reportCrashJNI)(JNIEnv *env, jobject self, jstring message, jobjectArray stack,
        jstring hardwareModel, jstring hardwareManufacturer, jobject usedMemory, jobject freeMemory,
        jboolean isUserInitiated)
{
    CALL_OBJECT("reportCrash", "(" S "[" MAP S S "Ljava/lang/Long;Ljava/lang/Long;Z)" S, message, stack,
            hardwareModel, hardwareManufacturer, usedMemory, freeMemory, isUserInitiated);
}

JNIEXPORT void FN(setContextDataJNI)(JNIEnv *env, jobject self, jobject contextData)
{
    CALL_VOID("setContextData", "(" MAP ")V", contextData);
}

JNIEXPORT jobject FN(getContextDataJNI)(JNIEnv *env, jobject self)
{
    CALL_OBJECT("getContextData", "()" MAP);
}

JNIEXPORT jstring FN(getStableSessionIdJNI)(JNIEnv *env, jobject self)
{
    CALL_OBJECT("getStableSessionId", "()" S);
}

JNIEXPORT void FN(reportAssertJNI)(JNIEnv *env, jobject self, jstring message, jobjectArray stack, jstring file,
        jstring function, jint line)
{
    CALL_VOID("reportAssert", "(" S "[" MAP S S "I)V", message, stack, file, function, line);
}

JNIEXPORT void FN(reportBootSessionJNI)(JNIEnv *env, jobject self)
{
    CALL_VOID("reportBootSession", "()V");
}

JNIEXPORT void FN(reportServerSessionJNI)(JNIEnv *env, jobject self)
{
    CALL_VOID("reportServerSession", "()V");
}

JNIEXPORT void FN(reportConnectionFailureJNI)(JNIEnv *env, jobject self, jstring serverName, jstring serverType,
        jint errorCode)
{
    CALL_VOID("reportConnectionFailure", "(" S S "I)V", serverName, serverType, errorCode);
}

JNIEXPORT void FN(reportHangJNI)(JNIEnv *env, jobject self)
{
    CALL_VOID("reportHang", "()V");
}

JNIEXPORT jstring FN(reportOutOfMemoryJNI)(JNIEnv *env, jobject self)
{
    CALL_OBJECT("reportOutOfMemory", "()" S);
}

JNIEXPORT void FN(addContextDataJNI)(JNIEnv *env, jobject self, jstring key, jstring value)
{
    CALL_VOID("addContextData", "(" S S ")V", key, value);
}

JNIEXPORT void FN(flushPersistedEventsJNI)(JNIEnv *env, jobject self)
{
    CALL_VOID("flushPersistedEvents", "()V");
}
