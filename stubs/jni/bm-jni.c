/*
 * Stand-in for the vendor's JNI library libbm-jni: Card's six native methods, each handed to the
 * card stand-in stubs.card.VirtualCard (Java), which works on a card image.
 */
#include <jni.h>

static jclass card(JNIEnv *env) {
    return (*env)->FindClass(env, "stubs/card/VirtualCard");
}

static jobject call(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls = card(env);
    if (cls == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (m == NULL) return NULL;
    va_list args;
    va_start(args, sig);
    jobject result = (*env)->CallStaticObjectMethodV(env, cls, m, args);
    va_end(args);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_sec_enterprise_mdm_sc_bai_Card_encrypt(
        JNIEnv *env, jobject self, jstring alias, jbyteArray data, jstring pin, jboolean padding) {
    return call(env, "encrypt", "(Ljava/lang/String;[BLjava/lang/String;Z)[B", alias, data, pin, padding);
}

JNIEXPORT jbyteArray JNICALL Java_com_sec_enterprise_mdm_sc_bai_Card_decrypt(
        JNIEnv *env, jobject self, jstring alias, jbyteArray blob, jstring pin, jboolean padding) {
    return call(env, "decrypt", "(Ljava/lang/String;[BLjava/lang/String;Z)[B", alias, blob, pin, padding);
}

JNIEXPORT jlong JNICALL Java_com_sec_enterprise_mdm_sc_bai_Card_verifyPIN(
        JNIEnv *env, jobject self, jstring pin) {
    jclass cls = card(env);
    if (cls == NULL) return -1;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "verifyPIN", "(Ljava/lang/String;)J");
    if (m == NULL) return -1;
    return (*env)->CallStaticLongMethod(env, cls, m, pin);
}

JNIEXPORT jobjectArray JNICALL Java_com_sec_enterprise_mdm_sc_bai_Card_getAliases(
        JNIEnv *env, jobject self) {
    return call(env, "getAliases", "()[Ljava/lang/String;");
}

JNIEXPORT jbyteArray JNICALL Java_com_sec_enterprise_mdm_sc_bai_Card_getCertChain(
        JNIEnv *env, jobject self, jstring alias) {
    return call(env, "getCertChain", "(Ljava/lang/String;)[B", alias);
}

JNIEXPORT jobject JNICALL Java_com_sec_enterprise_mdm_sc_bai_Card_getCardInfo(
        JNIEnv *env, jobject self) {
    return call(env, "getCardInfo", "()Ljava/lang/Object;");
}
