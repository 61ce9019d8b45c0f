/* Stand-in for the native library smfapi_jni, written for this project on OpenSSL 3.
 * Shared declarations of its parts: JNI helpers, handles, the last-failure detail, Base64,
 * settings, sessions and the device folder. */
#ifndef SMF_STUB_H
#define SMF_STUB_H

#include <jni.h>
#include <stddef.h>
#include <openssl/evp.h>
#include <openssl/x509.h>
#include "com_zentafen_smf_api_SmfApiJavah.h"
#include "smf_codes.h"

#define SMF_PATH 1024

/* ---- JNI input: arrays are read by their length, a trailing NUL is dropped ---- */
typedef struct { unsigned char *p; size_t n; } buf_t;
/* copies the array (NUL-terminated copy); a null array gives p == NULL, n == 0 and returns 0 */
int  jb_get(JNIEnv *env, jbyteArray a, buf_t *b);
void buf_free(buf_t *b);
/* binary data, read whole (a trailing zero byte is data here) */
void jb_raw(JNIEnv *env, jbyteArray a, buf_t *b);
/* the array or Java string as a malloc'd C string, NULL for null */
char *jb_str(JNIEnv *env, jbyteArray a);
char *js_str(JNIEnv *env, jstring s);

/* ---- JNI output: ReturnByteArray through resize(int) and getValue(), ReturnInt/ReturnDouble
 * through their field value ---- */
int  out_bytes(JNIEnv *env, jobject rba, const void *p, size_t n);
int  out_str(JNIEnv *env, jobject rba, const char *s);
void out_int(JNIEnv *env, jobject ri, int v);
void out_double(JNIEnv *env, jobject rd, double v);

/* ---- last failure on this thread, for SMF_GetLastDetailError ---- */
/* records the detail and returns code */
int fail(int code, const char *fmt, ...);
/* records what, followed by OpenSSL's error text, and returns code */
int fail_ossl(int code, const char *what);

/* ---- handles: opaque byte arrays issued by the stand-in ---- */
enum { H_SESSION = 1, H_CIPHER, H_DIGEST, H_SSL, H_CIPHER2 };
/* registers obj and writes its handle into the ReturnByteArray */
int   handle_out(JNIEnv *env, jobject rba, int kind, void *obj);
/* the object of that kind, NULL for a null or unknown handle */
void *handle_get(JNIEnv *env, jbyteArray h, int kind);
/* as handle_get, and drops the handle */
void *handle_take(JNIEnv *env, jbyteArray h, int kind);
/* calls fn on every object of that kind; with drop, also drops their handles (fn frees) */
void  handle_each(int kind, void (*fn)(void *obj), int drop);

/* ---- Base64 (no line breaks), hex ---- */
char *b64_enc(const unsigned char *p, size_t n);
/* decodes, skipping white space; NULL when the text is not Base64 */
unsigned char *b64_dec(const char *s, size_t n, size_t *outlen);
char *hex_enc(const unsigned char *p, size_t n);
/* decodes the Base64 text of what: 0, ERROR_PARAM_NULL (no text) or ERROR_DECODE_BASE64 */
int b64_in(const char *what, const char *s, size_t n, unsigned char **out, size_t *outlen);
/* writes bytes as Base64 text into the ReturnByteArray */
int out_b64(JNIEnv *env, jobject rba, const unsigned char *p, size_t n);

/* ---- settings kept by SMF_ConfigInit ---- */
typedef struct {
    char certDir[SMF_PATH];
    char userId[256];
    char logDir[SMF_PATH];
    char certServerUrl[SMF_PATH];
    int  pinRetryCount;   /* default 5 */
    int  certExpiredDays; /* default 30 */
    int  timeOut;
} smf_config;
extern smf_config g_cfg;

/* ---- a session (ctx) on one user's device ---- */
typedef struct smf_session {
    int  online;                 /* 1 online, 0 offline */
    char userId[256];
    char url[SMF_PATH];          /* certificate server */
    char certDir[SMF_PATH];
    char devDir[SMF_PATH + 300]; /* <certDir>/<userId> */
    char devDfk[256];            /* device root key (admin PIN of the offline unlock) */
    int  pinRetryLimit;          /* from the settings, applied by SMF_InitUserPolicy */
    /* SMF_SetOption */
    char traceId[256];
    char chainDir[SMF_PATH];     /* SMF_CERTCHAIN_DIR */
    int  verifyServerCert;       /* SMF_VERIFY_SERVER_CERT */
    int  timeout, connectTimeout;
    char optStr[16][256];        /* every String option by ordinal */
    int  optInt[16];             /* every Integer/Boolean option by ordinal */
    /* sign-in */
    int  authed;
    char authCode[16];           /* pending one-time code, empty if none */
    char authUser[256];
    int  authType;
    /* session key */
    unsigned char sessionKey[64];
    int  sessionKeyLen;
} smf_session;

/* the session of a ctx handle, NULL for a null or unknown one */
smf_session *session_get(JNIEnv *env, jbyteArray ctx);
/* opens a session on <certDir>/<userId> (created); NULL certDir or "" takes the configured one */
smf_session *session_open(const char *userId, const char *url, const char *certDir,
                          const char *devDfk, int online);

/* ---- the device folder <certDir>/<userId>/ ---- */
/* the path of a file in the session's device folder */
void dev_path(const smf_session *s, const char *name, char *out, size_t outlen);
int  file_read(const char *path, unsigned char **data, size_t *len); /* 0 when read */
int  file_write(const char *path, const void *data, size_t len);     /* 0 when written */
int  rm_rf(const char *path);
/* writes the key (when not NULL) or else the certificate as PEM; 0 when written */
int  pem_save(const char *path, EVP_PKEY *k, X509 *c);
/* the device's signing (sign = 1) or encryption (sign = 0) key pair and certificate, in the files
 * sign.key / sign.crt / enc.key / enc.crt (PEM); NULL when missing */
EVP_PKEY *dev_key(const smf_session *s, int sign);
X509     *dev_cert(const smf_session *s, int sign);
int dev_save_key(const smf_session *s, int sign, EVP_PKEY *k);   /* NULL removes */
int dev_save_cert(const smf_session *s, int sign, X509 *c);      /* NULL removes */

/* PIN of the device (session.c): sets a new PIN with a full retry count */
int dev_set_pin(const smf_session *s, const char *pin);
/* checks a PIN: 0, ERROR_USER_LOGIN with one retry fewer, or ERROR_DEV_LOCK; retries left out */
int dev_check_pin(const smf_session *s, const char *pin, int *retries);

/* certificate server stand-in (server.c) */
/* the server's status of the session's user (a CertStatus value) */
int srv_status(const smf_session *s, int *status);
/* 0 for a certificate the server issued and did not revoke, else SMF_COULDNOT_FIND_CERT or
 * SMF_CERT_STATUS_ERROR */
int srv_cert_check(const smf_session *s, X509 *cert);

/* algorithms (algo.c), shared with the device-key calls; codes are those of smf_codes.h */
/* the cipher of a SymmetricAlgorithmType description ("SM4_CBC"), NULL when OpenSSL lacks it */
const EVP_CIPHER *sym_cipher(const char *desc);
/* one-shot symmetric en/decryption (PKCS#7 padding for ECB/CBC): 0, ERROR_CIPHER_TYPE_PARAM,
 * ERROR_PARAM (key length), ERROR_PARAM_IV or ERROR_ENCORDEC_FAILED */
int sym_crypt(const char *desc, const unsigned char *key, size_t keylen, const unsigned char *iv,
              size_t ivlen, const unsigned char *in, size_t inlen, int enc,
              unsigned char **out, size_t *outlen);
/* the digest of a DigestType code, NULL if none */
const EVP_MD *md_by_type(int digestType);
/* a public key from Base64 text in a PubkeyType form, NULL when it does not parse */
EVP_PKEY *pub_from(int pubkeyType, const char *text, size_t n);
/* a public key as Base64 text in a PubkeyType form, NULL when the form does not fit the key */
char *pub_to(EVP_PKEY *k, int pubkeyType);
/* RSA (PKCS#1 v1.5) or SM2 (ciphertext in a CipherType form); 0 or an ErrorCode */
int pk_encrypt(EVP_PKEY *k, int cipherType, const unsigned char *in, size_t n,
               unsigned char **out, size_t *outlen);
int pk_decrypt(EVP_PKEY *k, int cipherType, const unsigned char *in, size_t n,
               unsigned char **out, size_t *outlen);
/* signature over in with md (NULL: SHA-256 for RSA, SM3 for SM2); SM2 with the default ID;
 * SM3 with RSA done by the stand-in (rsa_sm3 tells it). pk_verify gives 0 or ERROR_CERT_INVALID */
int rsa_sm3(EVP_PKEY *k, const EVP_MD *md);
int pk_sign(EVP_PKEY *k, const EVP_MD *md, const unsigned char *in, size_t n,
            unsigned char **sig, size_t *siglen);
int pk_verify(EVP_PKEY *k, const EVP_MD *md, const unsigned char *in, size_t n,
              const unsigned char *sig, size_t siglen);

/* OpenSSL helpers */
EVP_PKEY *pem_key(const unsigned char *p, size_t n);        /* PEM or DER private key */
X509     *cert_from_text(const char *s, size_t n);           /* PEM, Base64 DER or DER */
char     *cert_b64(X509 *c);                                  /* Base64 DER */
char     *cert_cid(X509 *c);                                  /* serial number in hex */
/* the item of a certificate named by a CertItemName code (0 .. CERT_KEY_HASH) as text (keys_sign.c) */
char     *cert_item(X509 *c, int item);

#endif
