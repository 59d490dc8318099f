/*
 * Stand-in for the missing native library libakuaf (the UAF authenticator behind
 * UafJniAuthenticatorKernel). Its JNI entry points hand each call on to the Java authenticator
 * com.dorrotro.authenticator.UafAuthenticator in stubs/, which does the work.
 */
#include <jni.h>

static jclass authenticator(JNIEnv *env) {
    return (*env)->FindClass(env, "com/dorrotro/authenticator/UafAuthenticator");
}

static jbyteArray process(JNIEnv *env, jobject kernel, jbyteArray request) {
    jclass c = authenticator(env);
    if (c == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "process", "(Ljava/lang/Object;[B)[B");
    if (m == NULL) return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, kernel, request);
}

static jstring init(JNIEnv *env, jobject kernel, jboolean force) {
    jclass c = authenticator(env);
    if (c == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "init", "(Ljava/lang/Object;Z)Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, kernel, force);
}

JNIEXPORT jbyteArray JNICALL
Java_com_dorrotro_android_client_asm_authenticator_UafJniAuthenticatorKernel_00024KsUafAuthenticatorKernel_processJni(
        JNIEnv *env, jobject kernel, jbyteArray request) {
    return process(env, kernel, request);
}

JNIEXPORT jstring JNICALL
Java_com_dorrotro_android_client_asm_authenticator_UafJniAuthenticatorKernel_00024KsUafAuthenticatorKernel_initJni(
        JNIEnv *env, jobject kernel, jboolean force) {
    return init(env, kernel, force);
}

JNIEXPORT jbyteArray JNICALL
Java_com_dorrotro_android_client_asm_authenticator_UafJniAuthenticatorKernel_00024FpUafAuthenticatorKernel_processJni(
        JNIEnv *env, jobject kernel, jbyteArray request) {
    return process(env, kernel, request);
}

JNIEXPORT jstring JNICALL
Java_com_dorrotro_android_client_asm_authenticator_UafJniAuthenticatorKernel_00024FpUafAuthenticatorKernel_initJni(
        JNIEnv *env, jobject kernel, jboolean force) {
    return init(env, kernel, force);
}
