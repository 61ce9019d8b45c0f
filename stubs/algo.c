/* Stand-in for the native library smfapi_jni, written for this project on OpenSSL 3 (see frame.c).
 * The algorithm calls that need no session: digests, MAC, random, symmetric ciphers (one-shot,
 * streaming, cipher2 key agreement), key pairs, public-key encryption and signing, PKCS#10
 * requests and certificate chain checks; and the shared algorithm helpers of smf_stub.h. */
#define _GNU_SOURCE
#include "smf_stub.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/asn1t.h>
#include <openssl/core_names.h>
#include <openssl/err.h>
#include <openssl/hmac.h>
#include <openssl/kdf.h>
#include <openssl/param_build.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/provider.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>

#define SM2_DEFAULT_ID "1234567812345678"
#define GCM_TAG_LEN 16

/* ---------------------------------------------------------------- symmetric ciphers */

static const struct { const char *desc, *name; } g_syms[] = {
    { "AES128_CBC", "AES-128-CBC" }, { "AES128_ECB", "AES-128-ECB" },
    { "AES128_CTR", "AES-128-CTR" }, { "AES128_CFB", "AES-128-CFB" },
    { "AES128_OFB", "AES-128-OFB" }, { "AES128_GCM", "AES-128-GCM" },
    { "AES256_CBC", "AES-256-CBC" }, { "AES256_ECB", "AES-256-ECB" },
    { "AES256_CTR", "AES-256-CTR" }, { "AES256_CFB", "AES-256-CFB" },
    { "AES256_OFB", "AES-256-OFB" }, { "AES256_GCM", "AES-256-GCM" },
    { "SM4_CBC", "SM4-CBC" }, { "SM4_ECB", "SM4-ECB" }, { "SM4_CTR", "SM4-CTR" },
    { "SM4_CFB", "SM4-CFB" }, { "SM4_OFB", "SM4-OFB" }, { "SM4_GCM", "SM4-GCM" },
    { "DES_CBC", "DES-CBC" }, { "DES_ECB", "DES-ECB" }, { "DES_CFB", "DES-CFB" },
    { "DES_OFB", "DES-OFB" },
    { "3DES_ECB", "DES-EDE3-ECB" }, { "3DES_CBC", "DES-EDE3-CBC" },
    { "3DES_OFB", "DES-EDE3-OFB" }, { "3DES_CFB", "DES-EDE3-CFB" },
};
#define NSYMS (sizeof g_syms / sizeof g_syms[0])
static EVP_CIPHER *g_symc[NSYMS];
static pthread_once_t g_prov_once = PTHREAD_ONCE_INIT;
static pthread_mutex_t g_sym_lock = PTHREAD_MUTEX_INITIALIZER;

/* DES lives in OpenSSL 3's legacy provider; loading one provider by hand stops the default one
 * from loading by itself, so both are loaded */
static void load_providers(void)
{
    OSSL_PROVIDER_load(NULL, "default");
    OSSL_PROVIDER_load(NULL, "legacy");
    ERR_clear_error();
}

const EVP_CIPHER *sym_cipher(const char *desc)
{
    if (!desc) return NULL;
    pthread_once(&g_prov_once, load_providers);
    for (size_t i = 0; i < NSYMS; i++) {
        if (strcasecmp(desc, g_syms[i].desc) != 0) continue;
        pthread_mutex_lock(&g_sym_lock);
        if (!g_symc[i]) g_symc[i] = EVP_CIPHER_fetch(NULL, g_syms[i].name, NULL);
        EVP_CIPHER *c = g_symc[i];
        pthread_mutex_unlock(&g_sym_lock);
        ERR_clear_error();
        return c; /* kept for the life of the library */
    }
    return NULL;
}

static int is_aead(const EVP_CIPHER *c)
{
    return (EVP_CIPHER_get_flags(c) & EVP_CIPH_FLAG_AEAD_CIPHER) != 0;
}

/* a cipher context for desc, key and iv checked: 0 or an ErrorCode */
static int sym_init(const char *desc, const unsigned char *key, size_t keylen,
                    const unsigned char *iv, size_t ivlen, int enc, EVP_CIPHER_CTX **out)
{
    const EVP_CIPHER *c = sym_cipher(desc);
    if (!c) return fail(ERROR_CIPHER_TYPE_PARAM, "unknown or unavailable cipher %s", desc ? desc : "(null)");
    if (!key || keylen != (size_t)EVP_CIPHER_get_key_length(c))
        return fail(ERROR_PARAM, "%s needs a key of %d bytes, got %zu", desc,
                    EVP_CIPHER_get_key_length(c), key ? keylen : 0);
    int mode = EVP_CIPHER_get_mode(c), want = EVP_CIPHER_get_iv_length(c);
    if (mode == EVP_CIPH_GCM_MODE) {
        if (!iv || ivlen == 0 || ivlen > 64) return fail(ERROR_PARAM_IV, "%s needs an IV of 1 to 64 bytes", desc);
    } else if (want > 0 && (!iv || ivlen != (size_t)want)) {
        return fail(ERROR_PARAM_IV, "%s needs an IV of %d bytes, got %zu", desc, want, iv ? ivlen : 0);
    }
    EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
    int ok = EVP_CipherInit_ex(x, c, NULL, NULL, NULL, enc);
    if (ok && mode == EVP_CIPH_GCM_MODE)
        ok = EVP_CIPHER_CTX_ctrl(x, EVP_CTRL_AEAD_SET_IVLEN, (int)ivlen, NULL);
    if (ok) ok = EVP_CipherInit_ex(x, NULL, NULL, key, want > 0 || mode == EVP_CIPH_GCM_MODE ? iv : NULL, enc);
    if (!ok) {
        EVP_CIPHER_CTX_free(x);
        return fail_ossl(ERROR_CIPHER_TYPE_PARAM, desc);
    }
    /* PKCS#7 padding for the block modes ECB and CBC only */
    EVP_CIPHER_CTX_set_padding(x, mode == EVP_CIPH_ECB_MODE || mode == EVP_CIPH_CBC_MODE);
    *out = x;
    return 0;
}

/* one shot; for GCM the 16-byte tag follows the ciphertext */
int sym_crypt(const char *desc, const unsigned char *key, size_t keylen, const unsigned char *iv,
              size_t ivlen, const unsigned char *in, size_t inlen, int enc,
              unsigned char **out, size_t *outlen)
{
    EVP_CIPHER_CTX *x = NULL;
    int rc = sym_init(desc, key, keylen, iv, ivlen, enc, &x);
    if (rc) return rc;
    int aead = is_aead(EVP_CIPHER_CTX_get0_cipher(x));
    if (aead && !enc) {
        if (inlen < GCM_TAG_LEN) {
            EVP_CIPHER_CTX_free(x);
            return fail(ERROR_ENCORDEC_FAILED, "the input is shorter than the GCM tag");
        }
        inlen -= GCM_TAG_LEN;
        EVP_CIPHER_CTX_ctrl(x, EVP_CTRL_AEAD_SET_TAG, GCM_TAG_LEN, (void *)(in + inlen));
    }
    unsigned char *o = malloc(inlen + 2 * EVP_MAX_BLOCK_LENGTH + GCM_TAG_LEN);
    int n1 = 0, n2 = 0;
    if (!EVP_CipherUpdate(x, o, &n1, in ? in : (const unsigned char *)"", (int)inlen)
        || !EVP_CipherFinal_ex(x, o + n1, &n2)) {
        free(o);
        EVP_CIPHER_CTX_free(x);
        return fail_ossl(ERROR_ENCORDEC_FAILED, enc ? "encryption failed" : "decryption failed");
    }
    size_t n = (size_t)n1 + (size_t)n2;
    if (aead && enc) {
        EVP_CIPHER_CTX_ctrl(x, EVP_CTRL_AEAD_GET_TAG, GCM_TAG_LEN, o + n);
        n += GCM_TAG_LEN;
    }
    EVP_CIPHER_CTX_free(x);
    *out = o;
    *outlen = n;
    return 0;
}

/* ---------------------------------------------------------------- digests */

const EVP_MD *md_by_type(int digestType)
{
    switch (digestType) {
    case DigestType_SM3: return EVP_sm3();
    case DigestType_SHA1: return EVP_sha1();
    case DigestType_SHA256: return EVP_sha256();
    default: return NULL;
    }
}

/* ---------------------------------------------------------------- public keys */

/* an SM2 key from an uncompressed point 04||X||Y */
static EVP_PKEY *sm2_from_point(const unsigned char *pt, size_t n)
{
    EVP_PKEY *k = NULL;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    OSSL_PARAM p[] = {
        OSSL_PARAM_utf8_string(OSSL_PKEY_PARAM_GROUP_NAME, "SM2", 0),
        OSSL_PARAM_octet_string(OSSL_PKEY_PARAM_PUB_KEY, (void *)pt, n),
        OSSL_PARAM_END
    };
    if (!c || EVP_PKEY_fromdata_init(c) <= 0 || EVP_PKEY_fromdata(c, &k, EVP_PKEY_PUBLIC_KEY, p) <= 0)
        k = NULL;
    EVP_PKEY_CTX_free(c);
    ERR_clear_error();
    return k;
}

static int is_ec(EVP_PKEY *k)
{
    return EVP_PKEY_is_a(k, "EC") || EVP_PKEY_is_a(k, "SM2");
}

/* an EC key on the curve SM2 as OpenSSL's SM2 key type (which its SM2 encryption and signing
 * need); other keys unchanged. Takes k. */
static EVP_PKEY *sm2_norm(EVP_PKEY *k)
{
    char g[64];
    if (!k || !EVP_PKEY_is_a(k, "EC")
        || !EVP_PKEY_get_utf8_string_param(k, OSSL_PKEY_PARAM_GROUP_NAME, g, sizeof g, NULL)
        || strcasecmp(g, "SM2") != 0)
        return k;
    BIGNUM *d = NULL;
    unsigned char pub[133];
    size_t pn = 0;
    EVP_PKEY_get_octet_string_param(k, OSSL_PKEY_PARAM_PUB_KEY, pub, sizeof pub, &pn);
    int priv = EVP_PKEY_get_bn_param(k, OSSL_PKEY_PARAM_PRIV_KEY, &d);
    OSSL_PARAM_BLD *b = OSSL_PARAM_BLD_new();
    OSSL_PARAM_BLD_push_utf8_string(b, OSSL_PKEY_PARAM_GROUP_NAME, "SM2", 0);
    OSSL_PARAM_BLD_push_octet_string(b, OSSL_PKEY_PARAM_PUB_KEY, pub, pn);
    if (priv) OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_PRIV_KEY, d);
    OSSL_PARAM *p = OSSL_PARAM_BLD_to_param(b);
    EVP_PKEY *r = NULL;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    if (!c || EVP_PKEY_fromdata_init(c) <= 0
        || EVP_PKEY_fromdata(c, &r, priv ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, p) <= 0)
        r = NULL;
    EVP_PKEY_CTX_free(c);
    OSSL_PARAM_free(p);
    OSSL_PARAM_BLD_free(b);
    BN_clear_free(d);
    ERR_clear_error();
    if (!r) return k;
    EVP_PKEY_free(k);
    return r;
}

/* PubkeyType forms, all as Base64 text: PUBKEY_IN_CERT an X.509 certificate (Base64 DER or PEM);
 * PUBKEY_DER SubjectPublicKeyInfo DER; PUBKEY_DER_RSA PKCS#1 RSAPublicKey DER; PUBKEY_DER_ECC/SM2
 * SubjectPublicKeyInfo DER of an EC/SM2 key; PUBKEY_DER_SKF the SM2 point X||Y (64 bytes);
 * PUBKEY_EXPOSED_ECC/SM2 the uncompressed point 04||X||Y (65 bytes). */
EVP_PKEY *pub_from(int pubkeyType, const char *text, size_t n)
{
    EVP_PKEY *k = NULL;
    if (!text) return NULL;
    if (pubkeyType == PubkeyType_PUBKEY_IN_CERT) {
        X509 *c = cert_from_text(text, n);
        if (c) k = X509_get_pubkey(c);
        X509_free(c);
        return sm2_norm(k);
    }
    size_t dn;
    unsigned char *der = b64_dec(text, n, &dn);
    if (!der) return NULL;
    const unsigned char *q = der;
    switch (pubkeyType) {
    case PubkeyType_PUBKEY_DER:
        k = d2i_PUBKEY(NULL, &q, (long)dn);
        break;
    case PubkeyType_PUBKEY_DER_RSA:
        k = d2i_PublicKey(EVP_PKEY_RSA, NULL, &q, (long)dn);
        break;
    case PubkeyType_PUBKEY_DER_ECC:
        k = d2i_PUBKEY(NULL, &q, (long)dn);
        if (k && !is_ec(k)) {
            EVP_PKEY_free(k);
            k = NULL;
        }
        break;
    case PubkeyType_PUBKEY_DER_SKF:
        if (dn == 64) {
            unsigned char pt[65] = { 4 };
            memcpy(pt + 1, der, 64);
            k = sm2_from_point(pt, sizeof pt);
        }
        break;
    case PubkeyType_PUBKEY_EXPOSED_ECC:
        if (dn == 65 && der[0] == 4) k = sm2_from_point(der, dn);
        break;
    }
    free(der);
    ERR_clear_error();
    return sm2_norm(k);
}

char *pub_to(EVP_PKEY *k, int pubkeyType)
{
    unsigned char *der = NULL, pt[133];
    size_t pn = 0;
    int n = -1;
    char *r = NULL;
    switch (pubkeyType) {
    case PubkeyType_PUBKEY_DER:
        n = i2d_PUBKEY(k, &der);
        break;
    case PubkeyType_PUBKEY_DER_RSA:
        if (EVP_PKEY_is_a(k, "RSA")) n = i2d_PublicKey(k, &der);
        break;
    case PubkeyType_PUBKEY_DER_ECC:
        if (is_ec(k)) n = i2d_PUBKEY(k, &der);
        break;
    case PubkeyType_PUBKEY_DER_SKF:
    case PubkeyType_PUBKEY_EXPOSED_ECC:
        if (is_ec(k) && EVP_PKEY_get_octet_string_param(k, OSSL_PKEY_PARAM_ENCODED_PUBLIC_KEY,
                                                         pt, sizeof pt, &pn) && pn > 1 && pt[0] == 4) {
            int skf = pubkeyType == PubkeyType_PUBKEY_DER_SKF;
            r = b64_enc(pt + skf, pn - skf);
        }
        break;
    }
    if (n > 0) r = b64_enc(der, (size_t)n);
    OPENSSL_free(der);
    ERR_clear_error();
    return r;
}

/* ---------------------------------------------------------------- SM2 ciphertext forms */

/* OpenSSL's SM2 ciphertext: SEQUENCE { x, y INTEGER, hash OCTET STRING, ciphertext OCTET STRING } */
typedef struct {
    BIGNUM *x, *y;
    ASN1_OCTET_STRING *hash, *ct;
} ALGO_SM2CT;
ASN1_SEQUENCE(ALGO_SM2CT) = {
    ASN1_SIMPLE(ALGO_SM2CT, x, BIGNUM),
    ASN1_SIMPLE(ALGO_SM2CT, y, BIGNUM),
    ASN1_SIMPLE(ALGO_SM2CT, hash, ASN1_OCTET_STRING),
    ASN1_SIMPLE(ALGO_SM2CT, ct, ASN1_OCTET_STRING),
} ASN1_SEQUENCE_END(ALGO_SM2CT)
IMPLEMENT_STATIC_ASN1_ALLOC_FUNCTIONS(ALGO_SM2CT)
static ALGO_SM2CT *d2i_ALGO_SM2CT(ALGO_SM2CT **a, const unsigned char **in, long len)
{
    return (ALGO_SM2CT *)ASN1_item_d2i((ASN1_VALUE **)a, in, len, ASN1_ITEM_rptr(ALGO_SM2CT));
}
static int i2d_ALGO_SM2CT(const ALGO_SM2CT *a, unsigned char **out)
{
    return ASN1_item_i2d((const ASN1_VALUE *)a, out, ASN1_ITEM_rptr(ALGO_SM2CT));
}

#define SM2_COORD 32
#define SM3_LEN 32

/* DER to C1C3C2 / C1C2C3 (C1 = 04||x||y); NULL when der is not an SM2 ciphertext */
static unsigned char *sm2_der_to_raw(const unsigned char *der, size_t n, int c1c2c3, size_t *outlen)
{
    const unsigned char *q = der;
    ALGO_SM2CT *s = d2i_ALGO_SM2CT(NULL, &q, (long)n);
    if (!s || ASN1_STRING_length(s->hash) != SM3_LEN) {
        ALGO_SM2CT_free(s);
        return NULL;
    }
    size_t cl = (size_t)ASN1_STRING_length(s->ct);
    unsigned char *r = malloc(1 + 2 * SM2_COORD + SM3_LEN + cl), *p = r;
    *p++ = 4;
    BN_bn2binpad(s->x, p, SM2_COORD);
    BN_bn2binpad(s->y, p + SM2_COORD, SM2_COORD);
    p += 2 * SM2_COORD;
    const unsigned char *h = ASN1_STRING_get0_data(s->hash), *c = ASN1_STRING_get0_data(s->ct);
    memcpy(p, c1c2c3 ? c : h, c1c2c3 ? cl : SM3_LEN);
    memcpy(p + (c1c2c3 ? cl : SM3_LEN), c1c2c3 ? h : c, c1c2c3 ? SM3_LEN : cl);
    *outlen = 1 + 2 * SM2_COORD + SM3_LEN + cl;
    ALGO_SM2CT_free(s);
    return r;
}

static unsigned char *sm2_raw_to_der(const unsigned char *raw, size_t n, int c1c2c3, size_t *outlen)
{
    if (n < 1 + 2 * SM2_COORD + SM3_LEN + 1 || raw[0] != 4) return NULL;
    size_t cl = n - 1 - 2 * SM2_COORD - SM3_LEN;
    const unsigned char *p = raw + 1 + 2 * SM2_COORD;
    ALGO_SM2CT *s = ALGO_SM2CT_new();
    BN_bin2bn(raw + 1, SM2_COORD, s->x);
    BN_bin2bn(raw + 1 + SM2_COORD, SM2_COORD, s->y);
    ASN1_OCTET_STRING_set(s->hash, c1c2c3 ? p + cl : p, SM3_LEN);
    ASN1_OCTET_STRING_set(s->ct, c1c2c3 ? p : p + SM3_LEN, (int)cl);
    unsigned char *der = NULL;
    int dn = i2d_ALGO_SM2CT(s, &der);
    ALGO_SM2CT_free(s);
    if (dn <= 0) return NULL;
    unsigned char *r = malloc((size_t)dn);
    memcpy(r, der, (size_t)dn);
    OPENSSL_free(der);
    *outlen = (size_t)dn;
    return r;
}

/* ---------------------------------------------------------------- public-key crypto */

static int pk_crypt(EVP_PKEY *k, int cipherType, const unsigned char *in, size_t n, int enc,
                    unsigned char **out, size_t *outlen)
{
    int rsa = EVP_PKEY_is_a(k, "RSA"), sm2 = EVP_PKEY_is_a(k, "SM2");
    if (!rsa && !sm2) return fail(ERROR_PARAM, "neither an RSA nor an SM2 key");
    if (cipherType != CipherType_DER && cipherType != CipherType_C1C3C2 && cipherType != CipherType_C1C2C3)
        return fail(ERROR_PARAM, "unknown CipherType %d", cipherType);
    unsigned char *conv = NULL;
    size_t cn = 0;
    if (sm2 && !enc && cipherType != CipherType_DER) {
        if (!(conv = sm2_raw_to_der(in, n, cipherType == CipherType_C1C2C3, &cn)))
            return fail(ERROR_ENCORDEC_FAILED, "not an SM2 ciphertext in the CipherType form %d", cipherType);
        in = conv;
        n = cn;
    }
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(k, NULL);
    size_t len = 0;
    unsigned char *o = NULL;
    int ok = c && (enc ? EVP_PKEY_encrypt_init(c) : EVP_PKEY_decrypt_init(c)) > 0
             && (!rsa || EVP_PKEY_CTX_set_rsa_padding(c, RSA_PKCS1_PADDING) > 0)
             && (enc ? EVP_PKEY_encrypt(c, NULL, &len, in, n) : EVP_PKEY_decrypt(c, NULL, &len, in, n)) > 0
             && (o = malloc(len + 1)) != NULL
             && (enc ? EVP_PKEY_encrypt(c, o, &len, in, n) : EVP_PKEY_decrypt(c, o, &len, in, n)) > 0;
    EVP_PKEY_CTX_free(c);
    free(conv);
    if (!ok) {
        free(o);
        return fail_ossl(ERROR_ENCORDEC_FAILED, enc ? "public-key encryption failed" : "private-key decryption failed");
    }
    if (sm2 && enc && cipherType != CipherType_DER) {
        unsigned char *raw = sm2_der_to_raw(o, len, cipherType == CipherType_C1C2C3, &cn);
        free(o);
        if (!raw) return fail(ERROR_ENCORDEC_FAILED, "cannot convert the SM2 ciphertext");
        o = raw;
        len = cn;
    }
    *out = o;
    *outlen = len;
    return 0;
}

int pk_encrypt(EVP_PKEY *k, int cipherType, const unsigned char *in, size_t n,
               unsigned char **out, size_t *outlen)
{
    return pk_crypt(k, cipherType, in, n, 1, out, outlen);
}

int pk_decrypt(EVP_PKEY *k, int cipherType, const unsigned char *in, size_t n,
               unsigned char **out, size_t *outlen)
{
    return pk_crypt(k, cipherType, in, n, 0, out, outlen);
}

/* a digest-sign/verify context; SM2 keys get the default ID in *pc, freed by the caller after m */
static EVP_MD_CTX *sig_ctx(EVP_PKEY *k, const EVP_MD *md, int sign, EVP_PKEY_CTX **pcp)
{
    if (!md) md = EVP_PKEY_is_a(k, "SM2") ? EVP_sm3() : EVP_sha256();
    EVP_MD_CTX *m = EVP_MD_CTX_new();
    EVP_PKEY_CTX *pc = NULL;
    int ok = 1;
    if (EVP_PKEY_is_a(k, "SM2")) {
        pc = EVP_PKEY_CTX_new(k, NULL);
        ok = pc && EVP_PKEY_CTX_set1_id(pc, SM2_DEFAULT_ID, strlen(SM2_DEFAULT_ID)) > 0;
        EVP_MD_CTX_set_pkey_ctx(m, pc);
    }
    ok = ok && (sign ? EVP_DigestSignInit(m, NULL, md, NULL, k) : EVP_DigestVerifyInit(m, NULL, md, NULL, k)) > 0;
    if (!ok) {
        EVP_MD_CTX_free(m);
        m = NULL;
    }
    *pcp = pc; /* EVP_MD_CTX_set_pkey_ctx does not take it */
    return m;
}

/* SM3 with RSA, which OpenSSL 3.0's RSA signature refuses: PKCS#1 v1.5 over the DER DigestInfo
 * {SM3 (1.2.156.10197.1.401), NULL; SM3 of the input}, its prefix here */
static const unsigned char SM3_DIGEST_INFO[] = { 0x30, 0x30, 0x30, 0x0c, 0x06, 0x08, 0x2a, 0x81, 0x1c,
                                                 0xcf, 0x55, 0x01, 0x83, 0x11, 0x05, 0x00, 0x04, 0x20 };
#define SM3_DIGEST_INFO_LEN (sizeof SM3_DIGEST_INFO + 32)

int rsa_sm3(EVP_PKEY *k, const EVP_MD *md)
{
    return md && EVP_MD_get_type(md) == NID_sm3 && EVP_PKEY_is_a(k, "RSA");
}

/* the SM3 DigestInfo of in and an RSA context with PKCS#1 v1.5 padding and no digest */
static EVP_PKEY_CTX *rsa_sm3_ctx(EVP_PKEY *k, const unsigned char *in, size_t n, int sign,
                                 unsigned char di[SM3_DIGEST_INFO_LEN])
{
    memcpy(di, SM3_DIGEST_INFO, sizeof SM3_DIGEST_INFO);
    EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(k, NULL);
    if (pc && EVP_Digest(in, n, di + sizeof SM3_DIGEST_INFO, NULL, EVP_sm3(), NULL)
        && (sign ? EVP_PKEY_sign_init(pc) : EVP_PKEY_verify_recover_init(pc)) > 0
        && EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_PADDING) > 0)
        return pc;
    EVP_PKEY_CTX_free(pc);
    return NULL;
}

int pk_sign(EVP_PKEY *k, const EVP_MD *md, const unsigned char *in, size_t n,
            unsigned char **sig, size_t *siglen)
{
    EVP_PKEY_CTX *pc;
    size_t len = 0;
    unsigned char *o = NULL;
    int ok;
    if (rsa_sm3(k, md)) {
        unsigned char di[SM3_DIGEST_INFO_LEN];
        pc = rsa_sm3_ctx(k, in, n, 1, di);
        ok = pc && EVP_PKEY_sign(pc, NULL, &len, di, sizeof di) > 0 && (o = malloc(len)) != NULL
             && EVP_PKEY_sign(pc, o, &len, di, sizeof di) > 0;
    } else {
        EVP_MD_CTX *m = sig_ctx(k, md, 1, &pc);
        ok = m && EVP_DigestSign(m, NULL, &len, in, n) > 0 && (o = malloc(len)) != NULL
             && EVP_DigestSign(m, o, &len, in, n) > 0;
        EVP_MD_CTX_free(m);
    }
    EVP_PKEY_CTX_free(pc);
    if (!ok) {
        free(o);
        return fail_ossl(ERROR_ENCORDEC_FAILED, "signing failed");
    }
    *sig = o;
    *siglen = len;
    return 0;
}

int pk_verify(EVP_PKEY *k, const EVP_MD *md, const unsigned char *in, size_t n,
              const unsigned char *sig, size_t siglen)
{
    EVP_PKEY_CTX *pc;
    int ok;
    if (rsa_sm3(k, md)) {
        unsigned char di[SM3_DIGEST_INFO_LEN], r[1024];
        size_t rn = sizeof r;
        pc = rsa_sm3_ctx(k, in, n, 0, di);
        ok = pc && EVP_PKEY_verify_recover(pc, r, &rn, sig, siglen) > 0 && rn == sizeof di
             && memcmp(r, di, rn) == 0;
    } else {
        EVP_MD_CTX *m = sig_ctx(k, md, 0, &pc);
        ok = m && EVP_DigestVerify(m, sig, siglen, in, n) == 1;
        EVP_MD_CTX_free(m);
    }
    EVP_PKEY_CTX_free(pc);
    return ok ? 0 : fail_ossl(ERROR_CERT_INVALID, "the signature does not verify");
}

/* ---------------------------------------------------------------- small helpers */

#define JNI(name) JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1##name

/* a private key from Base64 DER (PKCS#8, PKCS#1 RSAPrivateKey or SEC1 ECPrivateKey) or PEM;
 * rsa: 1 RSA wanted, 0 SM2 wanted */
static int pri_in(const char *s, size_t n, int rsa, EVP_PKEY **out)
{
    if (!s) return fail(ERROR_PARAM_NULL, "no private key given");
    EVP_PKEY *k = NULL;
    if (memmem(s, n, "-----BEGIN", 10)) {
        k = pem_key((const unsigned char *)s, n);
    } else {
        unsigned char *der;
        size_t dn;
        int rc = b64_in("private key", s, n, &der, &dn);
        if (rc) return rc;
        k = pem_key(der, dn);
        free(der);
    }
    k = sm2_norm(k);
    if (!k) return fail(ERROR_PARAM, "the private key does not parse");
    if (rsa ? !EVP_PKEY_is_a(k, "RSA") : !EVP_PKEY_is_a(k, "SM2")) {
        EVP_PKEY_free(k);
        return fail(ERROR_PARAM, "the private key is not an %s key", rsa ? "RSA" : "SM2");
    }
    *out = k;
    return 0;
}

/* ---------------------------------------------------------------- digests, MAC, random */

JNI(Digest)(JNIEnv *env, jobject self, jbyteArray ctx, jint type, jbyteArray in, jobject out)
{
    const EVP_MD *md = md_by_type(type);
    if (!md) return fail(ERROR_DIGEST_TYPE_PARAM, "unknown DigestType %d", type);
    buf_t b;
    jb_raw(env, in, &b);
    unsigned char d[EVP_MAX_MD_SIZE];
    unsigned int dn = 0;
    int ok = EVP_Digest(b.p ? b.p : (unsigned char *)"", b.n, d, &dn, md, NULL);
    buf_free(&b);
    if (!ok) return fail_ossl(ERROR_DIGEST_TYPE_PARAM, "digest");
    return out_bytes(env, out, d, dn);
}

JNI(DigestInit)(JNIEnv *env, jobject self, jbyteArray ctx, jint type, jobject dctx)
{
    const EVP_MD *md = md_by_type(type);
    if (!md) return fail(ERROR_DIGEST_TYPE_PARAM, "unknown DigestType %d", type);
    EVP_MD_CTX *m = EVP_MD_CTX_new();
    if (!EVP_DigestInit_ex(m, md, NULL)) {
        EVP_MD_CTX_free(m);
        return fail_ossl(ERROR_DIGEST_TYPE_PARAM, "digest init");
    }
    return handle_out(env, dctx, H_DIGEST, m);
}

JNI(DigestUpdate)(JNIEnv *env, jobject self, jbyteArray dctx, jbyteArray in)
{
    EVP_MD_CTX *m = handle_get(env, dctx, H_DIGEST);
    if (!m) return fail(ERROR_DIGEST_CTX_PARAM, "no digest context for this dctx");
    buf_t b;
    jb_raw(env, in, &b);
    int ok = EVP_DigestUpdate(m, b.p, b.n);
    buf_free(&b);
    return ok ? 0 : fail_ossl(ERROR_DIGEST_CTX_PARAM, "digest update");
}

/* gives the digest and ends the context */
JNI(DigestFinal)(JNIEnv *env, jobject self, jbyteArray dctx, jobject out)
{
    EVP_MD_CTX *m = handle_take(env, dctx, H_DIGEST);
    if (!m) return fail(ERROR_DIGEST_CTX_PARAM, "no digest context for this dctx");
    unsigned char d[EVP_MAX_MD_SIZE];
    unsigned int dn = 0;
    int ok = EVP_DigestFinal_ex(m, d, &dn);
    EVP_MD_CTX_free(m);
    if (!ok) return fail_ossl(ERROR_DIGEST_CTX_PARAM, "digest final");
    return out_bytes(env, out, d, dn);
}

/* HMAC with the digest of the MacType; the session ctx is not needed */
JNI(Mac)(JNIEnv *env, jobject self, jbyteArray ctx, jint type, jbyteArray data, jbyteArray key,
         jobject out)
{
    const EVP_MD *md = type == MacType_HMAC_SM3 ? EVP_sm3() : type == MacType_HMAC_SHA1 ? EVP_sha1()
                       : type == MacType_HMAC_SHA256 ? EVP_sha256() : NULL;
    if (!md) return fail(ERROR_PARAM, "unknown MacType %d", type);
    if (!key) return fail(ERROR_PARAM_NULL, "no MAC key given");
    buf_t d, k;
    jb_raw(env, data, &d);
    jb_raw(env, key, &k);
    unsigned char m[EVP_MAX_MD_SIZE];
    unsigned int mn = 0;
    unsigned char *r = HMAC(md, k.p, (int)k.n, d.p ? d.p : (unsigned char *)"", d.n, m, &mn);
    buf_free(&d);
    OPENSSL_cleanse(k.p, k.n);
    buf_free(&k);
    if (!r) return fail_ossl(ERROR_PARAM, "HMAC");
    return out_bytes(env, out, m, mn);
}

JNI(GenRandom)(JNIEnv *env, jobject self, jint len, jobject out)
{
    if (len < 1 || len > (1 << 24)) return fail(ERROR_PARAM, "random length %d is not 1 to 16M", len);
    unsigned char *r = malloc((size_t)len);
    if (RAND_bytes(r, len) != 1) {
        free(r);
        return fail_ossl(ERROR_GENRANDOM, "RAND_bytes");
    }
    out_bytes(env, out, r, (size_t)len);
    free(r);
    return 0;
}

/* ---------------------------------------------------------------- symmetric ciphers */

/* one-shot; mode 1 encrypts, 0 decrypts; GCM: the 16-byte tag follows the ciphertext */
JNI(Cipher)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray alg, jbyteArray key, jbyteArray iv,
            jbyteArray in, jobject out, jint mode)
{
    if (mode != CipherOption_ENCRYPT && mode != CipherOption_DECRYPT)
        return fail(ERROR_PARAM, "mode %d is neither 1 (encrypt) nor 0 (decrypt)", mode);
    char *a = jb_str(env, alg);
    buf_t k, v, d;
    jb_raw(env, key, &k);
    jb_raw(env, iv, &v);
    jb_raw(env, in, &d);
    unsigned char *o = NULL;
    size_t on = 0;
    int rc = sym_crypt(a, k.p, k.n, v.p, v.n, d.p, d.n, mode, &o, &on);
    if (rc == 0) out_bytes(env, out, o, on);
    free(o);
    free(a);
    buf_free(&k);
    buf_free(&v);
    buf_free(&d);
    return rc;
}

typedef struct {
    EVP_CIPHER_CTX *c;
    int enc, aead;
} cipher_t;

JNI(CipherInit)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray alg, jbyteArray key,
                jbyteArray iv, jint mode, jobject cctx)
{
    if (mode != CipherOption_ENCRYPT && mode != CipherOption_DECRYPT)
        return fail(ERROR_PARAM, "mode %d is neither 1 (encrypt) nor 0 (decrypt)", mode);
    char *a = jb_str(env, alg);
    buf_t k, v;
    jb_raw(env, key, &k);
    jb_raw(env, iv, &v);
    EVP_CIPHER_CTX *x = NULL;
    int rc = sym_init(a, k.p, k.n, v.p, v.n, mode, &x);
    free(a);
    buf_free(&k);
    buf_free(&v);
    if (rc) return rc;
    cipher_t *c = malloc(sizeof *c);
    c->c = x;
    c->enc = mode;
    c->aead = is_aead(EVP_CIPHER_CTX_get0_cipher(x));
    return handle_out(env, cctx, H_CIPHER, c);
}

/* feeds aad (AEAD only) then in; the output goes to out */
static jint cipher_update(JNIEnv *env, jbyteArray cctx, jbyteArray in, jbyteArray aad, jobject out)
{
    cipher_t *c = handle_get(env, cctx, H_CIPHER);
    if (!c) return fail(ERROR_CIPHER_CTX_PARAM, "no cipher context for this cctx");
    buf_t d, a;
    jb_raw(env, in, &d);
    jb_raw(env, aad, &a);
    int rc = 0, n = 0;
    unsigned char *o = malloc(d.n + EVP_MAX_BLOCK_LENGTH);
    if (aad && !c->aead) {
        rc = fail(ERROR_PARAM, "AAD given for a cipher without AEAD");
    } else if ((a.n > 0 && !EVP_CipherUpdate(c->c, NULL, &n, a.p, (int)a.n))
               || !EVP_CipherUpdate(c->c, o, &n, d.p ? d.p : (unsigned char *)"", (int)d.n)) {
        rc = fail_ossl(ERROR_ENCORDEC_FAILED, "cipher update");
    } else {
        out_bytes(env, out, o, (size_t)n);
    }
    free(o);
    buf_free(&d);
    buf_free(&a);
    return rc;
}

JNI(CipherUpdate)(JNIEnv *env, jobject self, jbyteArray cctx, jbyteArray in, jobject out)
{
    return cipher_update(env, cctx, in, NULL, out);
}

JNI(CipherUpdateExt)(JNIEnv *env, jobject self, jbyteArray cctx, jbyteArray in, jbyteArray aad,
                     jobject out)
{
    return cipher_update(env, cctx, in, aad, out);
}

/* ends the operation: the last block, and for AEAD the tag (tag in: decryption, tag out:
 * encryption); padding or tag failure ERROR_ENCORDEC_FAILED */
static jint cipher_final(JNIEnv *env, jbyteArray cctx, int ext, jbyteArray tagIn, jobject tagOut,
                         jobject out)
{
    cipher_t *c = handle_get(env, cctx, H_CIPHER);
    if (!c) return fail(ERROR_CIPHER_CTX_PARAM, "no cipher context for this cctx");
    if (ext && !c->aead) return fail(ERROR_CIPHER_TYPE_PARAM, "the cipher has no tag (not GCM)");
    if (ext && c->enc != (tagOut != NULL))
        return fail(ERROR_PARAM, "the context is for %s", c->enc ? "encryption" : "decryption");
    if (ext && !c->enc) {
        buf_t t;
        if (!tagIn) return fail(ERROR_PARAM_NULL, "no tag given");
        jsize tn = (*env)->GetArrayLength(env, tagIn);
        if (tn < 4 || tn > GCM_TAG_LEN) return fail(ERROR_ENCORDEC_FAILED, "a tag of %d bytes", (int)tn);
        t.p = malloc(GCM_TAG_LEN);
        (*env)->GetByteArrayRegion(env, tagIn, 0, tn, (jbyte *)t.p);
        EVP_CIPHER_CTX_ctrl(c->c, EVP_CTRL_AEAD_SET_TAG, (int)tn, t.p);
        free(t.p);
    }
    unsigned char o[EVP_MAX_BLOCK_LENGTH];
    int n = 0;
    if (!EVP_CipherFinal_ex(c->c, o, &n))
        return fail_ossl(ERROR_ENCORDEC_FAILED, c->enc ? "cipher final" : "decryption failed (padding or tag)");
    if (ext && c->enc) {
        unsigned char tag[GCM_TAG_LEN];
        EVP_CIPHER_CTX_ctrl(c->c, EVP_CTRL_AEAD_GET_TAG, GCM_TAG_LEN, tag);
        out_bytes(env, tagOut, tag, sizeof tag);
    }
    return out_bytes(env, out, o, (size_t)n);
}

JNI(CipherFinal)(JNIEnv *env, jobject self, jbyteArray cctx, jobject out)
{
    return cipher_final(env, cctx, 0, NULL, NULL, out);
}

JNI(CipherFinalExtEnc)(JNIEnv *env, jobject self, jbyteArray cctx, jobject out, jobject tag)
{
    return cipher_final(env, cctx, 1, NULL, tag, out);
}

JNI(CipherFinalExtDec)(JNIEnv *env, jobject self, jbyteArray cctx, jbyteArray tag, jobject out)
{
    return cipher_final(env, cctx, 1, tag, NULL, out);
}

JNI(CipherFree)(JNIEnv *env, jobject self, jbyteArray cctx)
{
    cipher_t *c = handle_take(env, cctx, H_CIPHER);
    if (!c) return fail(ERROR_CIPHER_CTX_PARAM, "no cipher context for this cctx");
    EVP_CIPHER_CTX_free(c->c);
    free(c);
    return 0;
}

/* ---------------------------------------------------------------- cipher2: X25519 agreement */

typedef struct {
    int role, keyLen;
    EVP_PKEY *eph;               /* our ephemeral X25519 key */
    unsigned char pub[32];       /* its public key: the heft */
    unsigned char key[64];
    int haveKey;
} cipher2_t;

/* role: SctRole; keyLen: bytes of the session key to agree (1 to 64) */
JNI(Cipher2GetHeft)(JNIEnv *env, jobject self, jint role, jint keyLen, jobject heft, jobject cctx)
{
    if (role != SctRole_CLIENT && role != SctRole_SERVER) return fail(ERROR_PARAM, "unknown SctRole %d", role);
    if (keyLen < 1 || keyLen > 64) return fail(ERROR_PARAM, "key length %d is not 1 to 64", keyLen);
    cipher2_t *c = calloc(1, sizeof *c);
    size_t pn = sizeof c->pub;
    c->role = role;
    c->keyLen = keyLen;
    c->eph = EVP_PKEY_Q_keygen(NULL, NULL, "X25519");
    if (!c->eph || !EVP_PKEY_get_raw_public_key(c->eph, c->pub, &pn)) {
        EVP_PKEY_free(c->eph);
        free(c);
        return fail_ossl(ERROR_SESSION_KEY, "X25519 key generation");
    }
    out_bytes(env, heft, c->pub, sizeof c->pub);
    return handle_out(env, cctx, H_CIPHER2, c);
}

/* X25519 with the peer's heft, then HKDF-SHA256 salted with client heft || server heft */
JNI(Cipher2GenKey)(JNIEnv *env, jobject self, jbyteArray cctx, jbyteArray peerHeft)
{
    cipher2_t *c = handle_get(env, cctx, H_CIPHER2);
    if (!c) return fail(ERROR_CIPHER_CTX_PARAM, "no cipher2 context for this cctx");
    if (!c->eph) return fail(ERROR_SESSION_KEY, "the key of this context was agreed already");
    if (!peerHeft || (*env)->GetArrayLength(env, peerHeft) != 32)
        return fail(ERROR_PARAM, "the peer's heft is not 32 bytes");
    unsigned char peer[32], secret[32], salt[64];
    (*env)->GetByteArrayRegion(env, peerHeft, 0, 32, (jbyte *)peer);
    EVP_PKEY *pk = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, peer, 32);
    EVP_PKEY_CTX *x = EVP_PKEY_CTX_new(c->eph, NULL);
    size_t sn = sizeof secret;
    int ok = pk && x && EVP_PKEY_derive_init(x) > 0 && EVP_PKEY_derive_set_peer(x, pk) > 0
             && EVP_PKEY_derive(x, secret, &sn) > 0;
    EVP_PKEY_CTX_free(x);
    EVP_PKEY_free(pk);
    if (!ok) return fail_ossl(ERROR_SESSION_KEY, "X25519 agreement");
    int client = c->role == SctRole_CLIENT;
    memcpy(salt, client ? c->pub : peer, 32);
    memcpy(salt + 32, client ? peer : c->pub, 32);
    x = EVP_PKEY_CTX_new_id(EVP_PKEY_HKDF, NULL);
    size_t kn = (size_t)c->keyLen;
    ok = x && EVP_PKEY_derive_init(x) > 0 && EVP_PKEY_CTX_set_hkdf_md(x, EVP_sha256()) > 0
         && EVP_PKEY_CTX_set1_hkdf_salt(x, salt, sizeof salt) > 0
         && EVP_PKEY_CTX_set1_hkdf_key(x, secret, (int)sn) > 0
         && EVP_PKEY_CTX_add1_hkdf_info(x, (const unsigned char *)"smf cipher2", 11) > 0
         && EVP_PKEY_derive(x, c->key, &kn) > 0;
    EVP_PKEY_CTX_free(x);
    OPENSSL_cleanse(secret, sizeof secret);
    if (!ok) return fail_ossl(ERROR_SESSION_KEY, "HKDF");
    EVP_PKEY_free(c->eph);
    c->eph = NULL;
    c->haveKey = 1;
    return 0;
}

/* the agreed key with the algorithm alg (its key length must be the agreed one) */
JNI(Cipher2)(JNIEnv *env, jobject self, jbyteArray cctx, jstring alg, jbyteArray iv, jbyteArray in,
             jobject out, jint enc)
{
    cipher2_t *c = handle_get(env, cctx, H_CIPHER2);
    if (!c) return fail(ERROR_CIPHER_CTX_PARAM, "no cipher2 context for this cctx");
    if (!c->haveKey) return fail(ERROR_SESSION_KEY, "no key agreed yet (Cipher2GenKey)");
    if (enc != CipherOption_ENCRYPT && enc != CipherOption_DECRYPT)
        return fail(ERROR_PARAM, "mode %d is neither 1 (encrypt) nor 0 (decrypt)", enc);
    char *a = js_str(env, alg);
    buf_t v, d;
    jb_raw(env, iv, &v);
    jb_raw(env, in, &d);
    unsigned char *o = NULL;
    size_t on = 0;
    int rc = sym_crypt(a, c->key, (size_t)c->keyLen, v.p, v.n, d.p, d.n, enc, &o, &on);
    if (rc == 0) out_bytes(env, out, o, on);
    free(o);
    free(a);
    buf_free(&v);
    buf_free(&d);
    return rc;
}

/* ---------------------------------------------------------------- keys */

JNI(GenSessionKey)(JNIEnv *env, jobject self, jint type, jint mode, jobject out)
{
    int n = type == SymAlgoType_SM4 || type == SymAlgoType_AES128 ? 16 : type == SymAlgoType_AES256 ? 32 : 0;
    if (!n) return fail(ERROR_PARAM, "unknown SymAlgoType %d", type);
    if (mode != SessionKeyMode_BASE64 && mode != SessionKeyMode_HEX)
        return fail(ERROR_PARAM, "unknown SessionKeyMode %d", mode);
    unsigned char k[32];
    if (RAND_bytes(k, n) != 1) return fail_ossl(ERROR_GENRANDOM, "RAND_bytes");
    char *s = mode == SessionKeyMode_HEX ? hex_enc(k, (size_t)n) : b64_enc(k, (size_t)n);
    OPENSSL_cleanse(k, sizeof k);
    out_str(env, out, s);
    free(s);
    return 0;
}

/* Base64 PKCS#8 of k, encrypted (PBES2) with cipher under pass when pass is not empty */
static char *pkcs8_b64(EVP_PKEY *k, const EVP_CIPHER *cipher, const char *pass)
{
    BIO *b = BIO_new(BIO_s_mem());
    int ok = pass && *pass ? i2d_PKCS8PrivateKey_bio(b, k, cipher, (char *)pass, (int)strlen(pass), NULL, NULL)
                           : i2d_PKCS8PrivateKey_bio(b, k, NULL, NULL, 0, NULL, NULL);
    char *r = NULL, *p;
    long n = BIO_get_mem_data(b, &p);
    if (ok && n > 0) r = b64_enc((unsigned char *)p, (size_t)n);
    BIO_free(b);
    return r;
}

/* bits: RSA modulus (SM2 ignores it); cipherName: a SymmetricAlgorithmType description
 * (AES128_CBC when absent) protecting the private key under password */
JNI(GenKeyPair)(JNIEnv *env, jobject self, jint algo, jint bits, jbyteArray cipherName,
                jbyteArray password, jobject pubOut, jobject priOut)
{
    if (algo != KeyAlgoType_RSA && algo != KeyAlgoType_SM2) return fail(ERROR_PARAM, "unknown KeyAlgoType %d", algo);
    if (algo == KeyAlgoType_RSA && (bits < 1024 || bits > 8192))
        return fail(ERROR_PARAM, "RSA bits %d are not 1024 to 8192", bits);
    char *cn = jb_str(env, cipherName), *pw = jb_str(env, password);
    const EVP_CIPHER *ciph = sym_cipher(cn ? cn : "AES128_CBC");
    int rc = 0;
    EVP_PKEY *k = NULL;
    char *pub = NULL, *pri = NULL;
    if (!ciph || EVP_CIPHER_get_mode(ciph) != EVP_CIPH_CBC_MODE) {
        rc = fail(ERROR_CIPHER_TYPE_PARAM, "cannot protect a key with %s", cn);
    } else if (!(k = algo == KeyAlgoType_RSA ? EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t)bits)
                                              : EVP_PKEY_Q_keygen(NULL, NULL, "SM2"))) {
        rc = fail_ossl(algo == KeyAlgoType_RSA ? ERROR_GEN_RSA_KEYPAIR : ERROR_GEN_SM2_KEYPAIR, "key generation");
    } else if (!(pub = pub_to(k, PubkeyType_PUBKEY_DER)) || !(pri = pkcs8_b64(k, ciph, pw))) {
        rc = fail_ossl(algo == KeyAlgoType_RSA ? ERROR_GEN_RSA_KEYPAIR : ERROR_GEN_SM2_KEYPAIR, "key encoding");
    } else {
        out_str(env, pubOut, pub);
        out_str(env, priOut, pri);
    }
    EVP_PKEY_free(k);
    free(pub);
    free(pri);
    free(cn);
    if (pw) OPENSSL_cleanse(pw, strlen(pw));
    free(pw);
    return rc;
}

JNI(PublicKeyConvert)(JNIEnv *env, jobject self, jint inType, jbyteArray in, jint outType, jobject out)
{
    buf_t b;
    jb_get(env, in, &b);
    if (!b.p) return fail(ERROR_PARAM_NULL, "no public key given");
    int rc = 0;
    size_t dn;
    unsigned char *chk = memmem(b.p, b.n, "-----BEGIN", 10) ? NULL : b64_dec((char *)b.p, b.n, &dn);
    EVP_PKEY *k = NULL;
    char *s = NULL;
    if (!chk && !memmem(b.p, b.n, "-----BEGIN", 10)) rc = fail(ERROR_DECODE_BASE64, "the public key is not Base64");
    else if (!(k = pub_from(inType, (char *)b.p, b.n))) rc = fail(ERROR_PARAM_CERT_PUBKEY, "not a public key in the form %d", inType);
    else if (!(s = pub_to(k, outType))) rc = fail(ERROR_PARAM, "the form %d does not fit this key", outType);
    else out_str(env, out, s);
    free(chk);
    free(s);
    EVP_PKEY_free(k);
    buf_free(&b);
    return rc;
}

/* a Base64 PKCS#8 (protected by password, or plain) to the key's own DER form, Base64 */
JNI(PrivateKeyConvert)(JNIEnv *env, jobject self, jint algo, jbyteArray password, jbyteArray in,
                       jobject out)
{
    if (algo != KeyAlgoType_RSA && algo != KeyAlgoType_SM2) return fail(ERROR_PARAM, "unknown KeyAlgoType %d", algo);
    buf_t b;
    jb_get(env, in, &b);
    char *pw = jb_str(env, password);
    unsigned char *der = NULL, *o = NULL;
    size_t dn = 0;
    EVP_PKEY *k = NULL;
    int rc = b64_in("private key", (char *)b.p, b.n, &der, &dn);
    if (rc == 0) {
        const unsigned char *q = der;
        X509_SIG *enc = d2i_X509_SIG(NULL, &q, (long)dn);
        if (enc) {
            PKCS8_PRIV_KEY_INFO *p8 = PKCS8_decrypt(enc, pw ? pw : "", pw ? (int)strlen(pw) : 0);
            if (p8) k = EVP_PKCS82PKEY(p8);
            PKCS8_PRIV_KEY_INFO_free(p8);
            X509_SIG_free(enc);
            if (!k) rc = fail_ossl(ERROR_PARAM, "wrong password for the protected private key");
        } else {
            q = der;
            k = d2i_AutoPrivateKey(NULL, &q, (long)dn);
            if (!k) rc = fail_ossl(ERROR_PARAM, "not a PKCS#8 private key");
        }
    }
    k = sm2_norm(k);
    if (rc == 0 && (algo == KeyAlgoType_RSA ? !EVP_PKEY_is_a(k, "RSA") : !EVP_PKEY_is_a(k, "SM2")))
        rc = fail(ERROR_PARAM, "the key is not an %s key", algo == KeyAlgoType_RSA ? "RSA" : "SM2");
    int n = rc == 0 ? i2d_PrivateKey(k, &o) : 0;
    if (rc == 0 && n <= 0) rc = fail_ossl(ERROR_PARAM, "key encoding");
    if (rc == 0) {
        char *s = b64_enc(o, (size_t)n);
        out_str(env, out, s);
        OPENSSL_cleanse(s, strlen(s));
        free(s);
    }
    if (o) OPENSSL_clear_free(o, (size_t)n);
    if (der) OPENSSL_cleanse(der, dn);
    free(der);
    EVP_PKEY_free(k);
    if (pw) OPENSSL_cleanse(pw, strlen(pw));
    free(pw);
    buf_free(&b);
    return rc;
}

/* ---------------------------------------------------------------- public-key encryption, signing */

JNI(EnCryptDataByPubKey)(JNIEnv *env, jobject self, jint pubType, jstring pubKey, jstring data,
                         jint cipherType, jobject out)
{
    char *p = js_str(env, pubKey), *d = js_str(env, data);
    unsigned char *in = NULL, *o = NULL;
    size_t n = 0, on = 0;
    EVP_PKEY *k = NULL;
    int rc = b64_in("data", d, d ? strlen(d) : 0, &in, &n);
    if (rc == 0 && !(k = pub_from(pubType, p, p ? strlen(p) : 0)))
        rc = fail(ERROR_PARAM_CERT_PUBKEY, "not a public key in the form %d", pubType);
    if (rc == 0) rc = pk_encrypt(k, cipherType, in, n, &o, &on);
    if (rc == 0) out_b64(env, out, o, on);
    free(o);
    free(in);
    EVP_PKEY_free(k);
    free(p);
    free(d);
    return rc;
}

JNI(DeCryptDataByPriKey)(JNIEnv *env, jobject self, jstring priKey, jboolean isRsa, jstring data,
                         jint cipherType, jobject out)
{
    char *p = js_str(env, priKey), *d = js_str(env, data);
    unsigned char *in = NULL, *o = NULL;
    size_t n = 0, on = 0;
    EVP_PKEY *k = NULL;
    int rc = pri_in(p, p ? strlen(p) : 0, isRsa, &k);
    if (rc == 0) rc = b64_in("ciphertext", d, d ? strlen(d) : 0, &in, &n);
    if (rc == 0) rc = pk_decrypt(k, cipherType, in, n, &o, &on);
    if (rc == 0) out_b64(env, out, o, on);
    if (o) OPENSSL_clear_free(o, on);
    free(in);
    EVP_PKEY_free(k);
    if (p) OPENSSL_cleanse(p, strlen(p));
    free(p);
    free(d);
    return rc;
}

/* signs the Base64-decoded origin: SHA-256 with RSA, SM3 with SM2; format SignFormatType */
JNI(SignDataByPriKey)(JNIEnv *env, jobject self, jbyteArray priKey, jboolean isRsa, jbyteArray origin,
                      jint format, jobject out)
{
    if (format != SignFormatType_BINARY && format != SignFormatType_BASE64)
        return fail(ERROR_PARAM, "unknown SignFormatType %d", format);
    buf_t p, d;
    jb_get(env, priKey, &p);
    jb_get(env, origin, &d);
    unsigned char *in = NULL, *sig = NULL;
    size_t n = 0, sn = 0;
    EVP_PKEY *k = NULL;
    int rc = pri_in((char *)p.p, p.n, isRsa, &k);
    if (rc == 0) rc = b64_in("origin", (char *)d.p, d.n, &in, &n);
    if (rc == 0) rc = pk_sign(k, NULL, in, n, &sig, &sn);
    if (rc == 0 && format == SignFormatType_BINARY) out_bytes(env, out, sig, sn);
    if (rc == 0 && format == SignFormatType_BASE64) out_b64(env, out, sig, sn);
    free(sig);
    free(in);
    EVP_PKEY_free(k);
    OPENSSL_cleanse(p.p, p.n);
    buf_free(&p);
    buf_free(&d);
    return rc;
}

/* verifies a Base64 signature over the Base64-decoded origin with a public key in a PubkeyType form */
JNI(VerifyData_1ex)(JNIEnv *env, jobject self, jbyteArray ctx, jstring pubKey, jint pubType,
                    jint digestType, jstring origin, jstring sig)
{
    const EVP_MD *md = md_by_type(digestType);
    if (!md) return fail(ERROR_DIGEST_TYPE_PARAM, "unknown DigestType %d", digestType);
    char *p = js_str(env, pubKey), *d = js_str(env, origin), *s = js_str(env, sig);
    unsigned char *in = NULL, *sg = NULL;
    size_t n = 0, sn = 0;
    EVP_PKEY *k = NULL;
    int rc = b64_in("origin", d, d ? strlen(d) : 0, &in, &n);
    if (rc == 0) rc = b64_in("signature", s, s ? strlen(s) : 0, &sg, &sn);
    if (rc == 0 && !(k = pub_from(pubType, p, p ? strlen(p) : 0)))
        rc = fail(ERROR_PARAM_CERT_PUBKEY, "not a public key in the form %d", pubType);
    if (rc == 0) rc = pk_verify(k, md, in, n, sg, sn);
    free(in);
    free(sg);
    EVP_PKEY_free(k);
    free(p);
    free(d);
    free(s);
    return rc;
}

/* ---------------------------------------------------------------- PKCS#10, chain check */

/* a Base64 PKCS#10 for the key pair; dn "CN=a,O=b" split by sep; SHA-256 with RSA, SM3 with SM2 */
JNI(GenCertReq)(JNIEnv *env, jobject self, jbyteArray pubKey, jbyteArray priKey, jboolean isRsa,
                jbyteArray dn, jbyteArray sep, jobject out)
{
    buf_t pb, kb;
    jb_get(env, pubKey, &pb);
    jb_get(env, priKey, &kb);
    char *d = jb_str(env, dn), *sp = jb_str(env, sep);
    EVP_PKEY *pub = NULL, *k = NULL;
    X509_REQ *r = NULL;
    int rc = 0;
    size_t chk;
    unsigned char *tmp = pb.p ? b64_dec((char *)pb.p, pb.n, &chk) : NULL;
    if (!pb.p) rc = fail(ERROR_PARAM_NULL, "no public key given");
    else if (!tmp) rc = fail(ERROR_DECODE_BASE64, "the public key is not Base64");
    else if (!(pub = pub_from(PubkeyType_PUBKEY_DER, (char *)pb.p, pb.n)))
        rc = fail(ERROR_PARAM_CERT_PUBKEY, "the public key is not a SubjectPublicKeyInfo");
    free(tmp);
    if (rc == 0) rc = pri_in((char *)kb.p, kb.n, isRsa, &k);
    if (rc == 0 && EVP_PKEY_eq(pub, k) != 1) rc = fail(ERROR_PARAM, "the public key is not the private key's");
    if (rc == 0 && (!d || !*d)) rc = fail(ERROR_PARAM, "the DN is empty");
    if (rc == 0) {
        r = X509_REQ_new();
        X509_REQ_set_version(r, 0);
        X509_NAME *name = X509_REQ_get_subject_name(r);
        const char *s = sp && *sp ? sp : ",";
        size_t sl = strlen(s);
        for (char *p = d; rc == 0 && p;) {
            char *e = strstr(p, s);
            if (e) *e = 0;
            while (*p == ' ') p++;
            char *eq = strchr(p, '=');
            if (*p && (!eq || !X509_NAME_add_entry_by_txt(name, (*eq = 0, p), MBSTRING_UTF8,
                                                          (unsigned char *)eq + 1, -1, -1, 0)))
                rc = fail_ossl(ERROR_PARAM, "a DN item that is not NAME=value");
            p = e ? e + sl : NULL;
        }
    }
    if (rc == 0) {
        EVP_PKEY_CTX *pc = NULL;
        EVP_MD_CTX *m = sig_ctx(k, NULL, 1, &pc);
        if (!X509_REQ_set_pubkey(r, k) || !m || X509_REQ_sign_ctx(r, m) <= 0)
            rc = fail_ossl(ERROR_GEN_REQ, "signing the request");
        EVP_MD_CTX_free(m);
        EVP_PKEY_CTX_free(pc);
    }
    if (rc == 0) {
        unsigned char *der = NULL;
        int n = i2d_X509_REQ(r, &der);
        out_b64(env, out, der, (size_t)n);
        OPENSSL_free(der);
    }
    X509_REQ_free(r);
    EVP_PKEY_free(pub);
    EVP_PKEY_free(k);
    OPENSSL_cleanse(kb.p, kb.n);
    buf_free(&pb);
    buf_free(&kb);
    free(d);
    free(sp);
    return rc;
}

/* checks userCert (CertChainVerifyCertType form) against the certificates of the PEM file;
 * flag goes to OpenSSL as X509_V_FLAG_* bits */
JNI(VerifyCert)(JNIEnv *env, jobject self, jint chainType, jbyteArray chainPath, jbyteArray userCert,
                jint certType, jint flag)
{
    if (chainType != CertChainType_PEM_FILE) return fail(ERROR_PARAM, "unknown CertChainType %d", chainType);
    if (certType != CertChainVerifyCertType_B64_DER && certType != CertChainVerifyCertType_PEM)
        return fail(ERROR_PARAM, "unknown CertChainVerifyCertType %d", certType);
    char *path = jb_str(env, chainPath);
    buf_t cb;
    jb_get(env, userCert, &cb);
    X509 *c = cb.p ? cert_from_text((char *)cb.p, cb.n) : NULL;
    X509_STORE *st = X509_STORE_new();
    X509_STORE_CTX *x = NULL;
    int rc = 0;
    if (!path || !*path || X509_STORE_load_file(st, path) != 1) {
        rc = fail_ossl(ERROR_PARAM, "cannot read the chain file");
    } else if (!c) {
        rc = fail(ERROR_CERT_INVALID, "the user certificate does not parse");
    } else {
        x = X509_STORE_CTX_new();
        X509_STORE_CTX_init(x, st, c, NULL);
        X509_STORE_CTX_set_flags(x, (unsigned long)(unsigned)flag);
        if (X509_verify_cert(x) != 1) {
            int e = X509_STORE_CTX_get_error(x);
            int code = e == X509_V_ERR_CERT_HAS_EXPIRED ? ERROR_CERT_EXPIRED
                     : e == X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT || e == X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY
                       || e == X509_V_ERR_DEPTH_ZERO_SELF_SIGNED_CERT || e == X509_V_ERR_SELF_SIGNED_CERT_IN_CHAIN
                       ? ERROR_UNKNOWN_CA : ERROR_CERT_INVALID;
            rc = fail(code, "certificate check: %s", X509_verify_cert_error_string(e));
        }
    }
    ERR_clear_error();
    X509_STORE_CTX_free(x);
    X509_STORE_free(st);
    X509_free(c);
    free(path);
    buf_free(&cb);
    return rc;
}
