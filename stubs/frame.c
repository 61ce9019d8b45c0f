/* Stand-in for the native library smfapi_jni, written for this project on OpenSSL 3.
 * The frame: JNI helpers, handle tables, the last-failure detail, Base64, device files,
 * sessions, and the calls SMF_ErrString, SMF_GetLastDetailError, SMF_GetSdkVersion,
 * SMF_ConfigInit, the SMF_Initialize family and SMF_Uninitialize. */
#define _GNU_SOURCE
#include "smf_stub.h"

#include <errno.h>
#include <ftw.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/rand.h>

smf_config g_cfg = { "", "", "", "", 5, 30, 60 };

/* ---------------------------------------------------------------- JNI input and output */

int jb_get(JNIEnv *env, jbyteArray a, buf_t *b)
{
    b->p = NULL;
    b->n = 0;
    if (a == NULL) return 0;
    jsize n = (*env)->GetArrayLength(env, a);
    b->p = malloc((size_t)n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)b->p);
    if (n > 0 && b->p[n - 1] == 0) n--;
    b->p[n] = 0;
    b->n = (size_t)n;
    return 0;
}

void buf_free(buf_t *b)
{
    free(b->p);
    b->p = NULL;
    b->n = 0;
}

void jb_raw(JNIEnv *env, jbyteArray a, buf_t *b)
{
    b->p = NULL;
    b->n = 0;
    if (a == NULL) return;
    jsize n = (*env)->GetArrayLength(env, a);
    b->p = malloc((size_t)n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)b->p);
    b->p[n] = 0;
    b->n = (size_t)n;
}

char *jb_str(JNIEnv *env, jbyteArray a)
{
    buf_t b;
    jb_get(env, a, &b);
    return (char *)b.p;
}

char *js_str(JNIEnv *env, jstring s)
{
    if (s == NULL) return NULL;
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

int out_bytes(JNIEnv *env, jobject rba, const void *p, size_t n)
{
    if (rba == NULL) return 0;
    jclass c = (*env)->GetObjectClass(env, rba);
    (*env)->CallVoidMethod(env, rba, (*env)->GetMethodID(env, c, "resize", "(I)V"), (jint)n);
    jbyteArray a = (jbyteArray)(*env)->CallObjectMethod(env, rba,
                       (*env)->GetMethodID(env, c, "getValue", "()[B"));
    if (n > 0) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return 0;
}

int out_str(JNIEnv *env, jobject rba, const char *s)
{
    return out_bytes(env, rba, s, s ? strlen(s) : 0);
}

static void set_field(JNIEnv *env, jobject o, const char *sig, int iv, double dv)
{
    if (o == NULL) return;
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "value", sig);
    if (sig[0] == 'I') (*env)->SetIntField(env, o, f, iv);
    else (*env)->SetDoubleField(env, o, f, dv);
}

void out_int(JNIEnv *env, jobject ri, int v) { set_field(env, ri, "I", v, 0); }
void out_double(JNIEnv *env, jobject rd, double v) { set_field(env, rd, "D", 0, v); }

/* ---------------------------------------------------------------- last failure */

static __thread char t_detail[2048];

int fail(int code, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(t_detail, sizeof t_detail, fmt, ap);
    va_end(ap);
    return code;
}

int fail_ossl(int code, const char *what)
{
    char e[256] = "";
    unsigned long l = ERR_get_error();
    if (l) ERR_error_string_n(l, e, sizeof e);
    ERR_clear_error();
    return fail(code, "%s%s%s", what, *e ? ": " : "", e);
}

/* ---------------------------------------------------------------- handles */

typedef struct { unsigned id; int kind; void *obj; } handle_t;
static handle_t *g_handles;
static size_t g_nhandles, g_caphandles;
static unsigned g_nextid = 1;
static pthread_mutex_t g_hlock = PTHREAD_MUTEX_INITIALIZER;

#define HANDLE_LEN 8

int handle_out(JNIEnv *env, jobject rba, int kind, void *obj)
{
    pthread_mutex_lock(&g_hlock);
    if (g_nhandles == g_caphandles) {
        g_caphandles = g_caphandles ? g_caphandles * 2 : 64;
        g_handles = realloc(g_handles, g_caphandles * sizeof *g_handles);
    }
    unsigned id = g_nextid++;
    g_handles[g_nhandles++] = (handle_t){ id, kind, obj };
    pthread_mutex_unlock(&g_hlock);
    unsigned char h[HANDLE_LEN] = { 'S', 'M', 'F', (unsigned char)kind,
                                    id >> 24, id >> 16, id >> 8, id };
    return out_bytes(env, rba, h, sizeof h);
}

static void *handle_find(JNIEnv *env, jbyteArray a, int kind, int take)
{
    if (a == NULL || (*env)->GetArrayLength(env, a) != HANDLE_LEN) return NULL;
    unsigned char h[HANDLE_LEN];
    (*env)->GetByteArrayRegion(env, a, 0, HANDLE_LEN, (jbyte *)h);
    if (memcmp(h, "SMF", 3) != 0 || h[3] != kind) return NULL;
    unsigned id = (unsigned)h[4] << 24 | (unsigned)h[5] << 16 | (unsigned)h[6] << 8 | h[7];
    void *obj = NULL;
    pthread_mutex_lock(&g_hlock);
    for (size_t i = 0; i < g_nhandles; i++) {
        if (g_handles[i].id == id && g_handles[i].kind == kind) {
            obj = g_handles[i].obj;
            if (take) g_handles[i] = g_handles[--g_nhandles];
            break;
        }
    }
    pthread_mutex_unlock(&g_hlock);
    return obj;
}

void *handle_get(JNIEnv *env, jbyteArray h, int kind) { return handle_find(env, h, kind, 0); }
void *handle_take(JNIEnv *env, jbyteArray h, int kind) { return handle_find(env, h, kind, 1); }

void handle_each(int kind, void (*fn)(void *obj), int drop)
{
    pthread_mutex_lock(&g_hlock);
    for (size_t i = 0; i < g_nhandles;) {
        if (g_handles[i].kind == kind) {
            fn(g_handles[i].obj);
            if (drop) {
                g_handles[i] = g_handles[--g_nhandles];
                continue;
            }
        }
        i++;
    }
    pthread_mutex_unlock(&g_hlock);
}

/* ---------------------------------------------------------------- Base64, hex */

char *b64_enc(const unsigned char *p, size_t n)
{
    char *out = malloc(4 * ((n + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *)out, p, (int)n);
    return out;
}

unsigned char *b64_dec(const char *s, size_t n, size_t *outlen)
{
    char *t = malloc(n + 1);
    size_t m = 0;
    for (size_t i = 0; i < n; i++)
        if (s[i] != ' ' && s[i] != '\n' && s[i] != '\r' && s[i] != '\t') t[m++] = s[i];
    t[m] = 0;
    unsigned char *out = malloc(m / 4 * 3 + 3);
    int len = (m % 4 == 0) ? EVP_DecodeBlock(out, (unsigned char *)t, (int)m) : -1;
    if (len < 0) {
        free(t);
        free(out);
        return NULL;
    }
    /* EVP_DecodeBlock counts the padding as zero bytes */
    if (m >= 1 && t[m - 1] == '=') len--;
    if (m >= 2 && t[m - 2] == '=') len--;
    free(t);
    *outlen = (size_t)len;
    return out;
}

int b64_in(const char *what, const char *s, size_t n, unsigned char **out, size_t *outlen)
{
    *out = NULL;
    if (s == NULL) return fail(ERROR_PARAM_NULL, "no %s given", what);
    *out = b64_dec(s, n, outlen);
    return *out ? 0 : fail(ERROR_DECODE_BASE64, "the %s is not Base64", what);
}

int out_b64(JNIEnv *env, jobject rba, const unsigned char *p, size_t n)
{
    char *t = b64_enc(p, n);
    out_str(env, rba, t);
    free(t);
    return 0;
}

char *hex_enc(const unsigned char *p, size_t n)
{
    char *out = malloc(2 * n + 1);
    for (size_t i = 0; i < n; i++) sprintf(out + 2 * i, "%02X", p[i]);
    out[2 * n] = 0;
    return out;
}

/* ---------------------------------------------------------------- files */

void dev_path(const smf_session *s, const char *name, char *out, size_t outlen)
{
    snprintf(out, outlen, "%s/%s", s->devDir, name);
}

int file_read(const char *path, unsigned char **data, size_t *len)
{
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    *data = malloc((size_t)n + 1);
    size_t r = fread(*data, 1, (size_t)n, f);
    fclose(f);
    (*data)[r] = 0;
    *len = r;
    return 0;
}

int file_write(const char *path, const void *data, size_t len)
{
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    size_t w = fwrite(data, 1, len, f);
    return (fclose(f) == 0 && w == len) ? 0 : -1;
}

static int rm_one(const char *p, const struct stat *st, int flag, struct FTW *ftw)
{
    (void)st; (void)flag; (void)ftw;
    return remove(p);
}

int rm_rf(const char *path)
{
    return nftw(path, rm_one, 16, FTW_DEPTH | FTW_PHYS);
}

static int mkdirs(const char *path)
{
    char t[SMF_PATH + 300];
    snprintf(t, sizeof t, "%s", path);
    for (char *p = t + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(t, 0700);
            *p = '/';
        }
    }
    return (mkdir(t, 0700) == 0 || errno == EEXIST) ? 0 : -1;
}

/* ---------------------------------------------------------------- device keys and certificates */

EVP_PKEY *pem_key(const unsigned char *p, size_t n)
{
    BIO *b = BIO_new_mem_buf(p, (int)n);
    EVP_PKEY *k = PEM_read_bio_PrivateKey(b, NULL, NULL, NULL);
    BIO_free(b);
    if (!k) {
        const unsigned char *q = p;
        k = d2i_AutoPrivateKey(NULL, &q, (long)n);
    }
    ERR_clear_error();
    return k;
}

X509 *cert_from_text(const char *s, size_t n)
{
    X509 *c = NULL;
    if (memmem(s, n, "-----BEGIN", 10)) {
        BIO *b = BIO_new_mem_buf(s, (int)n);
        c = PEM_read_bio_X509(b, NULL, NULL, NULL);
        BIO_free(b);
    } else {
        size_t dn;
        unsigned char *der = b64_dec(s, n, &dn);
        const unsigned char *q = der ? der : (const unsigned char *)s;
        c = d2i_X509(NULL, &q, der ? (long)dn : (long)n);
        free(der);
    }
    ERR_clear_error();
    return c;
}

char *cert_b64(X509 *c)
{
    unsigned char *der = NULL;
    int n = i2d_X509(c, &der);
    char *r = b64_enc(der, (size_t)n);
    OPENSSL_free(der);
    return r;
}

char *cert_cid(X509 *c)
{
    BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(c), NULL);
    char *h = BN_bn2hex(bn);
    char *r = strdup(h);
    OPENSSL_free(h);
    BN_free(bn);
    return r;
}

EVP_PKEY *dev_key(const smf_session *s, int sign)
{
    char p[SMF_PATH + 400];
    unsigned char *d;
    size_t n;
    dev_path(s, sign ? "sign.key" : "enc.key", p, sizeof p);
    if (file_read(p, &d, &n) != 0) return NULL;
    EVP_PKEY *k = pem_key(d, n);
    free(d);
    return k;
}

X509 *dev_cert(const smf_session *s, int sign)
{
    char p[SMF_PATH + 400];
    unsigned char *d;
    size_t n;
    dev_path(s, sign ? "sign.crt" : "enc.crt", p, sizeof p);
    if (file_read(p, &d, &n) != 0) return NULL;
    X509 *c = cert_from_text((char *)d, n);
    free(d);
    return c;
}

int pem_save(const char *path, EVP_PKEY *k, X509 *c)
{
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    int ok = k ? PEM_write_PrivateKey(f, k, NULL, NULL, 0, NULL, NULL) : PEM_write_X509(f, c);
    return fclose(f) == 0 && ok ? 0 : -1;
}

int dev_save_key(const smf_session *s, int sign, EVP_PKEY *k)
{
    char p[SMF_PATH + 400];
    dev_path(s, sign ? "sign.key" : "enc.key", p, sizeof p);
    if (!k) return remove(p) == 0 || errno == ENOENT ? 0 : -1;
    return pem_save(p, k, NULL);
}

int dev_save_cert(const smf_session *s, int sign, X509 *c)
{
    char p[SMF_PATH + 400];
    dev_path(s, sign ? "sign.crt" : "enc.crt", p, sizeof p);
    if (!c) return remove(p) == 0 || errno == ENOENT ? 0 : -1;
    return pem_save(p, NULL, c);
}

/* ---------------------------------------------------------------- sessions */

smf_session *session_get(JNIEnv *env, jbyteArray ctx)
{
    return (smf_session *)handle_get(env, ctx, H_SESSION);
}

smf_session *session_open(const char *userId, const char *url, const char *certDir,
                          const char *devDfk, int online)
{
    if (!certDir || !*certDir) certDir = g_cfg.certDir;
    if (!*certDir) {
        fail(ERROR_PARAM, "no certDir given or configured");
        return NULL;
    }
    smf_session *s = calloc(1, sizeof *s);
    s->online = online;
    snprintf(s->userId, sizeof s->userId, "%s", userId);
    snprintf(s->url, sizeof s->url, "%s", url ? url : "");
    snprintf(s->certDir, sizeof s->certDir, "%s", certDir);
    snprintf(s->devDir, sizeof s->devDir, "%s/%s", certDir, userId);
    snprintf(s->devDfk, sizeof s->devDfk, "%s", devDfk ? devDfk : "");
    s->pinRetryLimit = g_cfg.pinRetryCount > 0 ? g_cfg.pinRetryCount : 5;
    s->timeout = g_cfg.timeOut;
    if (mkdirs(s->devDir) != 0) {
        fail(ERROR_PARAM, "cannot create the device folder %s: %s", s->devDir, strerror(errno));
        free(s);
        return NULL;
    }
    /* the device id, made once */
    char p[SMF_PATH + 400];
    unsigned char *d;
    size_t n;
    dev_path(s, "devid", p, sizeof p);
    if (file_read(p, &d, &n) == 0) {
        free(d);
    } else {
        unsigned char r[16];
        RAND_bytes(r, sizeof r);
        char *h = hex_enc(r, sizeof r);
        file_write(p, h, strlen(h));
        free(h);
    }
    return s;
}

/* opens a session and hands out its handle; empty user ERROR_PARAM_TID, empty url (online)
 * ERROR_URL_PARAM */
static jint open_out(JNIEnv *env, jobject out, char *user, char *url, char *certDir, char *dfk,
                     int online)
{
    jint rc = 0;
    smf_session *s = NULL;
    if (!user || !*user) rc = fail(ERROR_PARAM_TID, "the user id is empty");
    else if (online && (!url || !*url)) rc = fail(ERROR_URL_PARAM, "the certificate server url is empty");
    else if (!(s = session_open(user, url, certDir, dfk, online))) rc = ERROR_PARAM;
    if (s) handle_out(env, out, H_SESSION, s);
    free(user);
    free(url);
    free(certDir);
    free(dfk);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1LocalEnvInit
  (JNIEnv *env, jobject self, jbyteArray uid, jbyteArray url, jbyteArray certDir, jbyteArray dfk,
   jbyteArray param, jobject out)
{
    (void)self; (void)param;
    return open_out(env, out, jb_str(env, uid), jb_str(env, url), jb_str(env, certDir),
                    jb_str(env, dfk), 1);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1Initialize
  (JNIEnv *env, jobject self, jbyteArray tid, jbyteArray url, jobject out)
{
    (void)self;
    return open_out(env, out, jb_str(env, tid), jb_str(env, url), NULL, NULL, 1);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1InitializeEx
  (JNIEnv *env, jobject self, jbyteArray tid, jbyteArray url, jbyteArray certDir, jbyteArray dfk,
   jobject out)
{
    (void)self;
    return open_out(env, out, jb_str(env, tid), jb_str(env, url), jb_str(env, certDir),
                    jb_str(env, dfk), 1);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1InitializeTidUid
  (JNIEnv *env, jobject self, jbyteArray tid, jbyteArray uid, jbyteArray url, jbyteArray certDir,
   jbyteArray dfk, jobject out)
{
    (void)self;
    char *user = jb_str(env, uid);
    if (!user || !*user) {
        free(user);
        user = jb_str(env, tid);
    }
    return open_out(env, out, user, jb_str(env, url), jb_str(env, certDir), jb_str(env, dfk), 1);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1InitializeOffline
  (JNIEnv *env, jobject self, jbyteArray tid, jbyteArray param, jobject out)
{
    (void)self; (void)param;
    return open_out(env, out, jb_str(env, tid), NULL, NULL, NULL, 0);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1InitializeOffline_1Ex
  (JNIEnv *env, jobject self, jbyteArray tid, jbyteArray param, jbyteArray certDir, jbyteArray dfk,
   jobject out)
{
    (void)self; (void)param;
    return open_out(env, out, jb_str(env, tid), NULL, jb_str(env, certDir), jb_str(env, dfk), 0);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1Uninitialize
  (JNIEnv *env, jobject self, jbyteArray ctx)
{
    (void)self;
    smf_session *s = handle_take(env, ctx, H_SESSION);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    free(s);
    return 0;
}

/* ---------------------------------------------------------------- settings */

static void cfg_str(JNIEnv *env, jobject o, jclass c, const char *name, char *dst, size_t n)
{
    jstring v = (jstring)(*env)->GetObjectField(env, o,
                    (*env)->GetFieldID(env, c, name, "Ljava/lang/String;"));
    char *s = js_str(env, v);
    snprintf(dst, n, "%s", s ? s : "");
    free(s);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1ConfigInit
  (JNIEnv *env, jobject self, jobject cfg)
{
    (void)self;
    if (cfg == NULL) return fail(ERROR_PARAM_NULL, "no UserConfig");
    jclass c = (*env)->GetObjectClass(env, cfg);
    cfg_str(env, cfg, c, "certDir", g_cfg.certDir, sizeof g_cfg.certDir);
    cfg_str(env, cfg, c, "userId", g_cfg.userId, sizeof g_cfg.userId);
    cfg_str(env, cfg, c, "logDir", g_cfg.logDir, sizeof g_cfg.logDir);
    cfg_str(env, cfg, c, "certServerUrl", g_cfg.certServerUrl, sizeof g_cfg.certServerUrl);
    g_cfg.pinRetryCount = (*env)->GetIntField(env, cfg, (*env)->GetFieldID(env, c, "pinRetryCount", "I"));
    g_cfg.certExpiredDays = (*env)->GetIntField(env, cfg, (*env)->GetFieldID(env, c, "certExpiredDays", "I"));
    g_cfg.timeOut = (*env)->GetIntField(env, cfg, (*env)->GetFieldID(env, c, "timeOut", "I"));
    return 0;
}

/* ---------------------------------------------------------------- errors and version */

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1ErrString
  (JNIEnv *env, jobject self, jbyteArray ctx, jint code, jobject out)
{
    (void)self; (void)ctx;
    jclass c = (*env)->FindClass(env, "com/zentafen/smf/constant/ErrorCode");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getErrorMessageByCode", "(I)Ljava/lang/String;");
    char *s = js_str(env, (jstring)(*env)->CallStaticObjectMethod(env, c, m, code));
    out_str(env, out, s);
    free(s);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1GetLastDetailError
  (JNIEnv *env, jobject self, jbyteArray ctx, jint code, jobject out)
{
    (void)self; (void)ctx; (void)code;
    return out_str(env, out, t_detail);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1GetSdkVersion
  (JNIEnv *env, jobject self, jobject out)
{
    (void)self;
    char v[256];
    snprintf(v, sizeof v, "smfapi_jni stand-in 1.0 (%s)", OpenSSL_version(OPENSSL_VERSION));
    return out_str(env, out, v);
}
