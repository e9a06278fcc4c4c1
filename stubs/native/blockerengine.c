/*
 * STAND-IN for the native packet engine behind BlockerService's jni_* methods
 * (com.quavitec.privacy.services.BlockerService). The real engine reads the VPN tunnel, tracks
 * connections, asks isAddressAllowed/dnsResolved and forwards traffic; none of that exists here
 * (no tunnel device). This library only keeps the contract the Java side relies on:
 *   jni_init      returns a non-zero context handle; jni_done frees it once no jni_run on it
 *                 is left.
 *   jni_start     prepares a run (clears the stop flag).
 *   jni_run       blocks until jni_stop on the same context; the tunnel fd is left untouched
 *                 (Java owns and closes it).
 *   jni_stop      thread-safe; makes jni_run return promptly (also fine on a context that is
 *                 not running).
 *   jni_clear     drops session state (none is kept here, as no traffic passes through).
 *   jni_get_mtu   the tunnel MTU (global).
 *   jni_socks5    remembers the upstream proxy (global); "" and 0 clear it.
 * Built as lib<name>.so by build.sh; UltimatePrivacyApplication loads it as "blockerengine".
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define ENGINE_MTU 1500

struct context {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int sdk;
    int stopping;
    int running;
};

static pthread_mutex_t global_lock = PTHREAD_MUTEX_INITIALIZER;
static char socks5_addr[256];
static int socks5_port;
static char socks5_username[128];
static char socks5_password[128];

static struct context *ctx_of(jlong handle) {
    return (struct context *) (intptr_t) handle;
}

static void copy_string(JNIEnv *env, jstring value, char *target, size_t size) {
    target[0] = 0;
    if (value == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) return;
    strncpy(target, chars, size - 1);
    target[size - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT jlong JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1init(JNIEnv *env, jobject instance, jint sdk) {
    struct context *ctx = calloc(1, sizeof(struct context));
    if (ctx == NULL) return 0;
    pthread_mutex_init(&ctx->lock, NULL);
    pthread_cond_init(&ctx->cond, NULL);
    ctx->sdk = sdk;
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1start(JNIEnv *env, jobject instance,
                                                             jlong context, jint loglevel) {
    struct context *ctx = ctx_of(context);
    if (ctx == NULL) return;
    pthread_mutex_lock(&ctx->lock);
    ctx->stopping = 0;
    pthread_mutex_unlock(&ctx->lock);
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1run(JNIEnv *env, jobject instance, jlong context,
                                                           jint tun, jboolean fwd53, jint rcode) {
    struct context *ctx = ctx_of(context);
    if (ctx == NULL) return;
    pthread_mutex_lock(&ctx->lock);
    ctx->running++;
    while (!ctx->stopping)
        pthread_cond_wait(&ctx->cond, &ctx->lock);
    ctx->running--;
    pthread_cond_broadcast(&ctx->cond);
    pthread_mutex_unlock(&ctx->lock);
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1stop(JNIEnv *env, jobject instance, jlong context) {
    struct context *ctx = ctx_of(context);
    if (ctx == NULL) return;
    pthread_mutex_lock(&ctx->lock);
    ctx->stopping = 1;
    pthread_cond_broadcast(&ctx->cond);
    pthread_mutex_unlock(&ctx->lock);
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1clear(JNIEnv *env, jobject instance, jlong context) {
}

JNIEXPORT jint JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1get_1mtu(JNIEnv *env, jobject instance) {
    return ENGINE_MTU;
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1done(JNIEnv *env, jobject instance, jlong context) {
    struct context *ctx = ctx_of(context);
    if (ctx == NULL) return;
    pthread_mutex_lock(&ctx->lock);
    while (ctx->running)
        pthread_cond_wait(&ctx->cond, &ctx->lock);
    pthread_mutex_unlock(&ctx->lock);
    pthread_cond_destroy(&ctx->cond);
    pthread_mutex_destroy(&ctx->lock);
    free(ctx);
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1socks5(JNIEnv *env, jobject instance, jstring addr,
                                                              jint port, jstring username, jstring password) {
    pthread_mutex_lock(&global_lock);
    copy_string(env, addr, socks5_addr, sizeof(socks5_addr));
    socks5_port = port;
    copy_string(env, username, socks5_username, sizeof(socks5_username));
    copy_string(env, password, socks5_password, sizeof(socks5_password));
    pthread_mutex_unlock(&global_lock);
}
