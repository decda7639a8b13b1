/*
 * Stand-in for the vendor's native agent library, which cannot be had here. This JNI shim does no
 * work of its own: it forwards every native method of io.tcell.appsensor.LibTCellAgent to the Java
 * stand-in class standin.NativeStandIn, loaded from the jar that lies beside this library under the
 * same name (libtcellagent-<version>.jar).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <string.h>

static jclass standIn;
static jmethodID bytesCall, intCall, stringCall;

#define FAIL(env) do { if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env); return JNI_ERR; } while (0)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    Dl_info info;
    char jar[4096];
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    if (!dladdr((void *) JNI_OnLoad, &info) || strlen(info.dli_fname) + 2 >= sizeof(jar)) return JNI_ERR;
    strcpy(jar, info.dli_fname);
    char *dot = strrchr(jar, '.');
    if (dot == NULL) return JNI_ERR;
    strcpy(dot, ".jar");

    /* Inside System.load this resolves in the loader of the class that loads the library. */
    jclass lib = (*env)->FindClass(env, "io/tcell/appsensor/LibTCellAgent");
    if (lib == NULL) FAIL(env);
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jobject parent = (*env)->CallObjectMethod(env, lib,
            (*env)->GetMethodID(env, classClass, "getClassLoader", "()Ljava/lang/ClassLoader;"));

    jclass fileClass = (*env)->FindClass(env, "java/io/File");
    jobject file = (*env)->NewObject(env, fileClass,
            (*env)->GetMethodID(env, fileClass, "<init>", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, jar));
    jobject uri = (*env)->CallObjectMethod(env, file, (*env)->GetMethodID(env, fileClass, "toURI", "()Ljava/net/URI;"));
    jobject url = (*env)->CallObjectMethod(env, uri,
            (*env)->GetMethodID(env, (*env)->FindClass(env, "java/net/URI"), "toURL", "()Ljava/net/URL;"));
    if ((*env)->ExceptionCheck(env)) FAIL(env);
    jobjectArray urls = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/net/URL"), url);
    jclass loaderClass = (*env)->FindClass(env, "java/net/URLClassLoader");
    jobject loader = (*env)->NewObject(env, loaderClass,
            (*env)->GetMethodID(env, loaderClass, "<init>", "([Ljava/net/URL;Ljava/lang/ClassLoader;)V"), urls, parent);
    jobject cls = (*env)->CallObjectMethod(env, loader,
            (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
            (*env)->NewStringUTF(env, "standin.NativeStandIn"));
    if (cls == NULL || (*env)->ExceptionCheck(env)) FAIL(env);

    standIn = (*env)->NewGlobalRef(env, cls);
    bytesCall = (*env)->GetStaticMethodID(env, standIn, "bytes", "(Ljava/lang/String;JLjava/nio/ByteBuffer;J)[B");
    intCall = (*env)->GetStaticMethodID(env, standIn, "integer", "(Ljava/lang/String;JLjava/nio/ByteBuffer;J)I");
    stringCall = (*env)->GetStaticMethodID(env, standIn, "string", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (bytesCall == NULL || intCall == NULL || stringCall == NULL) FAIL(env);
    return JNI_VERSION_1_8;
}

#define NAME(env, n) (*env)->NewStringUTF(env, #n)
#define FN(n) JNICALL Java_io_tcell_appsensor_LibTCellAgent_##n
#define BYTES(env, n, ptr, buf, len) \
    (jbyteArray) (*env)->CallStaticObjectMethod(env, standIn, bytesCall, NAME(env, n), (jlong) (ptr), buf, (jlong) (len))
#define INT(env, n, ptr, buf, len) (*env)->CallStaticIntMethod(env, standIn, intCall, NAME(env, n), (jlong) (ptr), buf, (jlong) (len))

/* Every native shape, one line each. */
#define CONFIG_CALL(n) JNIEXPORT jbyteArray FN(n)(JNIEnv *env, jobject self, jobject buf, jlong len) { return BYTES(env, n, 0, buf, len); }
#define POINTER_CALL(n) JNIEXPORT jbyteArray FN(n)(JNIEnv *env, jobject self, jlong ptr) { return BYTES(env, n, ptr, NULL, 0); }
#define REQUEST_CALL(n) JNIEXPORT jbyteArray FN(n)(JNIEnv *env, jobject self, jlong ptr, jobject buf, jlong len) { return BYTES(env, n, ptr, buf, len); }
#define INT_CALL(n) JNIEXPORT jint FN(n)(JNIEnv *env, jobject self, jlong ptr, jobject buf, jlong len) { return INT(env, n, ptr, buf, len); }

CONFIG_CALL(createAgent)
CONFIG_CALL(testAgent)
CONFIG_CALL(generateHmacKey)
POINTER_CALL(requestPolicies)
POINTER_CALL(pollNewPolicies)
POINTER_CALL(startPathDiscovery0)
REQUEST_CALL(updatePolicies)
REQUEST_CALL(reportRouteTiming)
REQUEST_CALL(reportSessionMetric)
REQUEST_CALL(checkHttpRedirect)
REQUEST_CALL(getHeaders)
REQUEST_CALL(getJsAgentScriptTag)
REQUEST_CALL(sendSanitizedEvents)
REQUEST_CALL(logMessage)
REQUEST_CALL(logPayload)
REQUEST_CALL(patchesIsRequestSuspicious)
REQUEST_CALL(patchesInspectRequest)
REQUEST_CALL(getCommandInjectionWithPathMatches)
REQUEST_CALL(performAppFirewallInspection)
REQUEST_CALL(applyAppFirewallOnErrorsAndDatabaseSensor)
REQUEST_CALL(fileAccessOnOpen)
INT_CALL(loginFraudApply)

JNIEXPORT jint FN(checkInjection)(JNIEnv *env, jobject self, jint type, jobject buf, jlong len) { return INT(env, checkInjection, type, buf, len); }
JNIEXPORT jboolean FN(reportRouteInfo)(JNIEnv *env, jobject self, jlong ptr, jobject buf, jint len) { return INT(env, reportRouteInfo, ptr, buf, len) != 0; }

JNIEXPORT jstring FN(getVersion)(JNIEnv *env, jclass cls) {
    return (jstring) (*env)->CallStaticObjectMethod(env, standIn, stringCall, NAME(env, getVersion), NULL);
}
JNIEXPORT jstring FN(sanitizeUri)(JNIEnv *env, jclass cls, jstring uri) {
    return (jstring) (*env)->CallStaticObjectMethod(env, standIn, stringCall, NAME(env, sanitizeUri), uri);
}
