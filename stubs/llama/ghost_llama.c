/* Stand-in for libghost_llama.so, the JNI wrapper LlamaBrain uses to reach the native LLM.
 * nativeLoad checks that the model file can be opened and read. nativeGenerate does not run a
 * model; it computes a reply from the prompt. A ChatML prompt gets "You said: " plus the last user
 * message. A fill-in-the-middle prompt gets the last identifier of the prefix joined by "_" to the
 * first identifier of the suffix. Any other prompt is echoed the way a user message is. The reply
 * is sent as word pieces (each with its leading blanks), at most maxTokens of them, stopping early
 * after nativeRequestStop. "<|im_end|>" always follows as the last piece. */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SLOTS 64
#define BLANK(c) ((c) == ' ' || (c) == '\t' || (c) == '\n' || (c) == '\r')
#define IDENT(c) (((c) >= 'a' && (c) <= 'z') || ((c) >= 'A' && (c) <= 'Z') || \
                  ((c) >= '0' && (c) <= '9') || (c) == '_')

/* Handle h (1..SLOTS) is slots[h - 1]: used marks a loaded model, stop a requested stop. */
static struct { int used; int stop; } slots[SLOTS];
static char load_error[512];

static int valid(jlong h) {
    return h >= 1 && h <= SLOTS && __atomic_load_n(&slots[h - 1].used, __ATOMIC_SEQ_CST);
}

/* A Java byte[] holding n bytes of s; NULL (exception pending) when out of memory. */
static jbyteArray bytes(JNIEnv *env, const char *s, size_t n) {
    jbyteArray b = (*env)->NewByteArray(env, (jsize) n);
    if (b) (*env)->SetByteArrayRegion(env, b, 0, (jsize) n, (const jbyte *) s);
    return b;
}

/* Standard UTF-8 of a Java string, NUL-terminated and malloc'd (GetStringUTFChars would give
 * modified UTF-8, which encodes characters outside the BMP differently). */
static char *utf8(JNIEnv *env, jstring s) {
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jmethodID get = (*env)->GetMethodID(env, str, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray b = (jbyteArray) (*env)->CallObjectMethod(env, s, get, cs);
    if ((*env)->ExceptionCheck(env) || b == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, b);
    char *out = malloc((size_t) n + 1);
    if (out) { (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *) out); out[n] = 0; }
    (*env)->DeleteLocalRef(env, b);
    return out;
}

/* Sends one piece to cb.onToken(byte[]); 0 when a Java exception is pending. */
static int piece(JNIEnv *env, jobject cb, jmethodID on, const char *s, size_t n) {
    jbyteArray b = bytes(env, s, n);
    if (b == NULL) return 0;
    (*env)->CallVoidMethod(env, cb, on, b);
    (*env)->DeleteLocalRef(env, b);
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jlong JNICALL Java_com_lorbenor_app_LlamaBrain_nativeLoad(JNIEnv *env, jclass cls,
                                                                    jstring jpath, jint nThreads) {
    (void) cls; (void) nThreads; /* nothing is computed here, so the thread count is unused */
    char *path = jpath ? utf8(env, jpath) : NULL;
    char c;
    jlong h = 0;
    if (path == NULL) { snprintf(load_error, sizeof load_error, "no model path"); return 0; }
    int fd = open(path, O_RDONLY);
    ssize_t n = fd < 0 ? -1 : read(fd, &c, 1);
    if (n < 0) snprintf(load_error, sizeof load_error, "%s: %s", path, strerror(errno));
    else if (n == 0) snprintf(load_error, sizeof load_error, "%s: empty model file", path);
    else {
        for (int i = 0; i < SLOTS && h == 0; i++)
            if (__sync_bool_compare_and_swap(&slots[i].used, 0, 1)) h = i + 1;
        if (h == 0) snprintf(load_error, sizeof load_error, "%s: too many models loaded", path);
        else load_error[0] = 0;
    }
    if (fd >= 0) close(fd);
    free(path);
    return h;
}

JNIEXPORT void JNICALL Java_com_lorbenor_app_LlamaBrain_nativeFree(JNIEnv *env, jclass cls,
                                                                   jlong h) {
    (void) env; (void) cls;
    if (valid(h)) __atomic_store_n(&slots[h - 1].used, 0, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_com_lorbenor_app_LlamaBrain_nativeRequestStop(JNIEnv *env, jclass cls,
                                                                          jlong h) {
    (void) env; (void) cls;
    if (valid(h)) __atomic_store_n(&slots[h - 1].stop, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT jstring JNICALL Java_com_lorbenor_app_LlamaBrain_nativeLoadError(JNIEnv *env,
                                                                          jclass cls) {
    (void) cls;
    if (load_error[0] == 0) return NULL;
    /* new String(bytes, "UTF-8"), since the path in the message is standard UTF-8 */
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, str, "<init>", "([BLjava/lang/String;)V");
    jbyteArray b = bytes(env, load_error, strlen(load_error));
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    return b && cs ? (jstring) (*env)->NewObject(env, str, init, b, cs) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_lorbenor_app_LlamaBrain_nativeGenerate(JNIEnv *env, jclass cls,
        jlong h, jstring jprompt, jint maxTokens, jfloat temperature, jint seed, jobject cb) {
    (void) cls; (void) temperature; (void) seed; /* the reply is computed, not sampled */
    if (!valid(h)) return (*env)->NewStringUTF(env, "invalid model handle");
    if (jprompt == NULL || cb == NULL) return (*env)->NewStringUTF(env, "no prompt or callback");
    jmethodID on = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onToken", "([B)V");
    if (on == NULL) return NULL; /* NoSuchMethodError is pending */
    char *prompt = utf8(env, jprompt);
    size_t n = prompt ? strlen(prompt) : 0;
    char *reply = prompt ? malloc(n + 16) : NULL;
    if (reply == NULL) {
        free(prompt);
        return (*env)->ExceptionCheck(env) ? NULL : (*env)->NewStringUTF(env, "out of memory");
    }
    char *p = strstr(prompt, "<|fim_prefix|>"), *s = p ? strstr(p, "<|fim_suffix|>") : NULL;
    char *m = s ? strstr(s, "<|fim_middle|>") : NULL;
    if (m) {
        /* FIM: last identifier before <|fim_suffix|>, first one after it */
        char *ae = s, *b = s + 14, *be;
        while (ae > p + 14 && !IDENT(ae[-1])) ae--;
        char *a = ae;
        while (a > p + 14 && IDENT(a[-1])) a--;
        while (b < m && !IDENT(*b)) b++;
        for (be = b; be < m && IDENT(*be); be++) { }
        snprintf(reply, n + 16, "%.*s%s%.*s", (int) (ae - a), a, ae > a && be > b ? "_" : "",
                 (int) (be - b), b);
    } else {
        /* ChatML: the last user turn (empty when there is none); a plain prompt is taken whole */
        char *c = strstr(prompt, "<|im_start|>") ? prompt + n : prompt, *u, *e;
        for (u = prompt; (u = strstr(u, "<|im_start|>user\n")) != NULL; u++) c = u + 17;
        e = strstr(c, "<|im_end|>");
        snprintf(reply, n + 16, "You said: %.*s", (int) (e ? e - c : (long) strlen(c)), c);
    }
    __atomic_store_n(&slots[h - 1].stop, 0, __ATOMIC_SEQ_CST);
    int ok = 1;
    /* A piece is leading blanks plus one word. Bytes of a multi-byte UTF-8 character are never
     * blanks, so no character is split. */
    for (char *q = reply; ok && *q && maxTokens-- > 0; ) {
        if (__atomic_load_n(&slots[h - 1].stop, __ATOMIC_SEQ_CST)) break;
        char *r = q;
        while (*r && BLANK(*r)) r++;
        while (*r && !BLANK(*r)) r++;
        ok = piece(env, cb, on, q, (size_t) (r - q));
        q = r;
    }
    if (ok) piece(env, cb, on, "<|im_end|>", 10);
    free(reply);
    free(prompt);
    return NULL;
}
