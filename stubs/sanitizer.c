/*
 * Stand-in for the native library "sanitizer" that WelleliaWebClient loads, which is not in the
 * tree: the two methods the client declares native.
 *
 * process(body, connection, trustManagerExtensions): checks the server's certificate chain of the
 * connected HttpsURLConnection with the given X509TrustManagerExtensions
 * (checkServerTrusted(chain, authType, host)), then writes the body, when not null, to the
 * connection's output stream as UTF-8. Returns 0 on success, non-zero on any failure; a Java
 * exception is cleared and reported by its return code.
 *
 * forge(func, d1, d2, d3): a 32-digit hex value mixed from the four strings (FNV-1a, two lanes).
 *
 * Plain C against jni.h only, so it builds with gcc on x86 and Arm.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

enum {
    SANITIZE_OK = 0,
    SANITIZE_NO_CONNECTION = 1,
    SANITIZE_NO_CHAIN = 2,
    SANITIZE_UNTRUSTED = 3,
    SANITIZE_WRITE_FAILED = 4,
    SANITIZE_JNI_FAILED = 5
};

/* Clears a pending exception; true when there was one. */
static int failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* The key exchange the platform trust manager expects for the leaf certificate's key. */
static jstring auth_type(JNIEnv *env, jobject leaf) {
    jclass certClass = (*env)->GetObjectClass(env, leaf);
    jmethodID getPublicKey = (*env)->GetMethodID(env, certClass, "getPublicKey", "()Ljava/security/PublicKey;");
    if (failed(env) || getPublicKey == NULL) {
        return NULL;
    }
    jobject key = (*env)->CallObjectMethod(env, leaf, getPublicKey);
    if (failed(env) || key == NULL) {
        return NULL;
    }
    jclass keyClass = (*env)->FindClass(env, "java/security/Key");
    jmethodID getAlgorithm = (*env)->GetMethodID(env, keyClass, "getAlgorithm", "()Ljava/lang/String;");
    jstring algorithm = (jstring) (*env)->CallObjectMethod(env, key, getAlgorithm);
    if (failed(env) || algorithm == NULL) {
        return NULL;
    }
    const char *name = (*env)->GetStringUTFChars(env, algorithm, NULL);
    if (name == NULL) {
        failed(env);
        return NULL;
    }
    const char *type = strcmp(name, "EC") == 0 ? "ECDHE_ECDSA" : "RSA";
    (*env)->ReleaseStringUTFChars(env, algorithm, name);
    return (*env)->NewStringUTF(env, type);
}

/* The connection's server chain as an X509Certificate[], or NULL. */
static jobjectArray server_chain(JNIEnv *env, jobject connection) {
    jclass connClass = (*env)->FindClass(env, "javax/net/ssl/HttpsURLConnection");
    if (failed(env) || connClass == NULL || !(*env)->IsInstanceOf(env, connection, connClass)) {
        return NULL;
    }
    jmethodID getServerCertificates = (*env)->GetMethodID(env, connClass, "getServerCertificates", "()[Ljava/security/cert/Certificate;");
    jobjectArray certificates = (jobjectArray) (*env)->CallObjectMethod(env, connection, getServerCertificates);
    if (failed(env) || certificates == NULL) {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, certificates);
    jclass x509Class = (*env)->FindClass(env, "java/security/cert/X509Certificate");
    if (failed(env) || length == 0) {
        return NULL;
    }
    jobjectArray chain = (*env)->NewObjectArray(env, length, x509Class, NULL);
    if (failed(env) || chain == NULL) {
        return NULL;
    }
    for (jsize i = 0; i < length; i++) {
        jobject certificate = (*env)->GetObjectArrayElement(env, certificates, i);
        if (!(*env)->IsInstanceOf(env, certificate, x509Class)) {
            return NULL;
        }
        (*env)->SetObjectArrayElement(env, chain, i, certificate);
        (*env)->DeleteLocalRef(env, certificate);
    }
    return chain;
}

/* The host of the connection's URL, or NULL. */
static jstring url_host(JNIEnv *env, jobject connection) {
    jclass connClass = (*env)->FindClass(env, "java/net/URLConnection");
    jmethodID getURL = (*env)->GetMethodID(env, connClass, "getURL", "()Ljava/net/URL;");
    jobject url = (*env)->CallObjectMethod(env, connection, getURL);
    if (failed(env) || url == NULL) {
        return NULL;
    }
    jclass urlClass = (*env)->FindClass(env, "java/net/URL");
    jmethodID getHost = (*env)->GetMethodID(env, urlClass, "getHost", "()Ljava/lang/String;");
    jstring host = (jstring) (*env)->CallObjectMethod(env, url, getHost);
    return failed(env) ? NULL : host;
}

static int check_chain(JNIEnv *env, jobject connection, jobject extensions) {
    jobjectArray chain = server_chain(env, connection);
    if (chain == NULL) {
        return SANITIZE_NO_CHAIN;
    }
    jstring authType = auth_type(env, (*env)->GetObjectArrayElement(env, chain, 0));
    jstring host = url_host(env, connection);
    if (authType == NULL || host == NULL) {
        return SANITIZE_JNI_FAILED;
    }
    jclass extClass = (*env)->GetObjectClass(env, extensions);
    jmethodID checkServerTrusted = (*env)->GetMethodID(env, extClass, "checkServerTrusted",
            "([Ljava/security/cert/X509Certificate;Ljava/lang/String;Ljava/lang/String;)Ljava/util/List;");
    if (failed(env) || checkServerTrusted == NULL) {
        return SANITIZE_JNI_FAILED;
    }
    (*env)->CallObjectMethod(env, extensions, checkServerTrusted, chain, authType, host);
    return failed(env) ? SANITIZE_UNTRUSTED : SANITIZE_OK;
}

static int write_body(JNIEnv *env, jobject connection, jstring body) {
    jclass connClass = (*env)->FindClass(env, "java/net/URLConnection");
    jmethodID getOutputStream = (*env)->GetMethodID(env, connClass, "getOutputStream", "()Ljava/io/OutputStream;");
    jobject out = (*env)->CallObjectMethod(env, connection, getOutputStream);
    if (failed(env) || out == NULL) {
        return SANITIZE_WRITE_FAILED;
    }
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jobject bytes = (*env)->CallObjectMethod(env, body, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (failed(env) || bytes == NULL) {
        return SANITIZE_WRITE_FAILED;
    }
    jclass streamClass = (*env)->FindClass(env, "java/io/OutputStream");
    jmethodID write = (*env)->GetMethodID(env, streamClass, "write", "([B)V");
    jmethodID close = (*env)->GetMethodID(env, streamClass, "close", "()V");
    (*env)->CallVoidMethod(env, out, write, bytes);
    if (failed(env)) {
        return SANITIZE_WRITE_FAILED;
    }
    (*env)->CallVoidMethod(env, out, close);
    return failed(env) ? SANITIZE_WRITE_FAILED : SANITIZE_OK;
}

JNIEXPORT jint JNICALL
Java_com_wellelia_wakanimapp_test_welleliaWebclient_WelleliaWebClient_process(JNIEnv *env, jclass clazz,
        jstring body, jobject connection, jobject extensions) {
    (void) clazz;
    if (connection == NULL || extensions == NULL) {
        return SANITIZE_NO_CONNECTION;
    }
    int result = check_chain(env, connection, extensions);
    if (result == SANITIZE_OK && body != NULL) {
        result = write_body(env, connection, body);
    }
    failed(env);
    return result;
}

/* FNV-1a over the string's modified UTF-8 bytes, then a separator byte; null reads as empty. */
static uint64_t mix(JNIEnv *env, uint64_t hash, jstring value) {
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        if (chars != NULL) {
            for (const unsigned char *p = (const unsigned char *) chars; *p; p++) {
                hash = (hash ^ *p) * 0x100000001b3ULL;
            }
            (*env)->ReleaseStringUTFChars(env, value, chars);
        }
    }
    return (hash ^ 0x1f) * 0x100000001b3ULL;
}

JNIEXPORT jstring JNICALL
Java_com_wellelia_wakanimapp_test_welleliaWebclient_WelleliaWebClient_forge(JNIEnv *env, jclass clazz,
        jstring func, jstring d1, jstring d2, jstring d3) {
    (void) clazz;
    uint64_t high = 0xcbf29ce484222325ULL;
    uint64_t low = 0x84222325cbf29ce4ULL;
    jstring inputs[4] = {func, d1, d2, d3};
    for (int i = 0; i < 4; i++) {
        high = mix(env, high, inputs[i]);
        low = mix(env, low, inputs[3 - i]);
    }
    char hex[33];
    snprintf(hex, sizeof hex, "%016llx%016llx", (unsigned long long) high, (unsigned long long) low);
    failed(env);
    return (*env)->NewStringUTF(env, hex);
}
