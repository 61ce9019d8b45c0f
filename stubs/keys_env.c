/* Stand-in for the native library smfapi_jni, written for this project on OpenSSL 3 (see frame.c).
 * Device keys at work, envelopes and session keys: SMF_EncryptMessage, SMF_DecryptMessage,
 * SMF_EncryptMessageAndSign, SMF_DecryptMessageAndVerify, SMF_EncryptMessageEx,
 * SMF_DecryptMessageEx, SMF_EncSessionkeyAndSign, SMF_DecSessionkeyAndVerify,
 * SMF_DeryptSessionKey, SMF_EncryptDataBySessionKey, SMF_DecryptDataBySessionKey,
 * SMF_CipherByKeyID, SMF_EccDeCryptData.
 *
 * Formats:
 * - EncryptMessage: PKCS#7 enveloped-data (AES-256-CBC) of the Base64-decoded input to the given
 *   certificates; DecryptMessage opens it with the device's encryption key and certificate and
 *   returns the content as Base64.
 * - EncryptMessageAndSign: sign-then-envelope, a PKCS#7 signed-data (device signing key and
 *   certificate, content attached) wrapped in an enveloped-data as above. OpenSSL 3 has no
 *   reliable API for the signed-and-enveloped type, so it is not used.
 * - EncryptMessageEx: an envelope to a bare public key, Base64 DER of
 *     KeyIdEnvelope ::= SEQUENCE { keyId OCTET STRING, cipher OCTET STRING (the
 *       SymmetricAlgorithmType description), encryptedKey OCTET STRING (content key, pk_encrypt:
 *       RSA PKCS#1 v1.5 or SM2 DER), iv OCTET STRING (empty when the cipher has none),
 *       encryptedContent OCTET STRING (sym_crypt) }
 * - EncSessionkeyAndSign: the length of the encrypted key in 4 decimal digits, then Base64 of
 *   (encrypted key, 0x00, signature over the encrypted key by the device's signing key).
 * - EncryptDataBySessionKey writes the cipher's SymmetricAlgorithmType description, one 0x00
 *   byte, then the ciphertext; DecryptDataBySessionKey, which has no cipher argument, reads the
 *   cipher from there.
 * - CipherByKeyID keeps a random key per key id in the device folder (keyid_<SHA-256 of the id>),
 *   made by the first encryption and sized for that cipher. */
#include "smf_stub.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/asn1t.h>
#include <openssl/err.h>
#include <openssl/pkcs7.h>
#include <openssl/rand.h>

/* ---------------------------------------------------------------- helpers */

static int bio_out_b64(JNIEnv *env, jobject rba, BIO *b)
{
    char *p;
    long n = BIO_get_mem_data(b, &p);
    return out_b64(env, rba, (unsigned char *)p, (size_t)n);
}

/* the device's key (sign 1 / encryption 0) and, when c is given, its certificate */
static int dev_pair(smf_session *s, int sign, EVP_PKEY **k, X509 **c)
{
    const char *what = sign ? "signing" : "encryption";
    *k = dev_key(s, sign);
    if (!*k) return fail(ERROR_KEYPAIR_NOT_FOUND, "the device has no %s key", what);
    if (c && !(*c = dev_cert(s, sign))) {
        EVP_PKEY_free(*k);
        *k = NULL;
        return fail(ERROR_CERT_UNFIND, "the device has no %s certificate", what);
    }
    return 0;
}

/* the recipients' certificates (Base64 DER, PEM or DER), count of them */
static int recipients(JNIEnv *env, jobjectArray certs, jint count, STACK_OF(X509) **out)
{
    if (certs == NULL || count <= 0) return fail(ERROR_PARAM, "no recipient certificate");
    if (count > (*env)->GetArrayLength(env, certs))
        return fail(ERROR_PARAM, "%d recipients announced, %d given", (int)count,
                    (int)(*env)->GetArrayLength(env, certs));
    *out = sk_X509_new_null();
    for (jint i = 0; i < count; i++) {
        buf_t b;
        jb_get(env, (jbyteArray)(*env)->GetObjectArrayElement(env, certs, i), &b);
        X509 *c = b.p ? cert_from_text((char *)b.p, b.n) : NULL;
        buf_free(&b);
        if (!c) {
            sk_X509_pop_free(*out, X509_free);
            *out = NULL;
            return fail(ERROR_CERT_INVALID, "recipient certificate %d does not parse", (int)i);
        }
        sk_X509_push(*out, c);
    }
    return 0;
}

/* enveloped-data DER of the input to the recipients */
static int envelope(STACK_OF(X509) *certs, const unsigned char *in, size_t n, BIO *out)
{
    BIO *b = BIO_new_mem_buf(in, (int)n);
    PKCS7 *p7 = PKCS7_encrypt(certs, b, EVP_aes_256_cbc(), PKCS7_BINARY);
    BIO_free(b);
    if (!p7) return fail_ossl(ERROR_ENCORDEC_FAILED, "PKCS#7 envelope failed");
    i2d_PKCS7_bio(out, p7);
    PKCS7_free(p7);
    return 0;
}

/* a PKCS#7 of the nid from DER */
static int p7_parse(const unsigned char *der, size_t n, int nid, PKCS7 **p7)
{
    const unsigned char *q = der;
    *p7 = d2i_PKCS7(NULL, &q, (long)n);
    ERR_clear_error();
    if (*p7 && OBJ_obj2nid((*p7)->type) == nid) return 0;
    PKCS7_free(*p7);
    *p7 = NULL;
    return fail(ERROR_INVALID_P7_DATA, "the message is not a PKCS#7 %s", OBJ_nid2sn(nid));
}

/* opens a Base64 enveloped-data with the device's encryption key into out */
static int open_envelope(smf_session *s, const char *text, size_t n, BIO *out)
{
    unsigned char *der;
    size_t dn;
    PKCS7 *p7;
    EVP_PKEY *k;
    X509 *c;
    int rc = b64_in("PKCS#7 message", text, n, &der, &dn);
    if (rc) return rc;
    rc = p7_parse(der, dn, NID_pkcs7_enveloped, &p7);
    free(der);
    if (rc) return rc;
    if (!(rc = dev_pair(s, 0, &k, &c))) {
        if (!PKCS7_decrypt(p7, k, c, out, PKCS7_BINARY))
            rc = fail_ossl(ERROR_ENCORDEC_FAILED, "cannot open the envelope with the device's key");
        EVP_PKEY_free(k);
        X509_free(c);
    }
    PKCS7_free(p7);
    return rc;
}

/* ---------------------------------------------------------------- PKCS#7 envelopes */

static jint encrypt_message(JNIEnv *env, jbyteArray ctx, jobjectArray certs, jint count,
                            jbyteArray data, jobject out, int sign)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    STACK_OF(X509) *rc_certs = NULL;
    buf_t b;
    unsigned char *in = NULL;
    size_t n;
    BIO *mid = NULL, *res = BIO_new(BIO_s_mem());
    jb_get(env, data, &b);
    int rc = recipients(env, certs, count, &rc_certs);
    if (!rc) rc = b64_in("original data", (char *)b.p, b.n, &in, &n);
    if (!rc && sign) {
        EVP_PKEY *k;
        X509 *c;
        if (!(rc = dev_pair(s, 1, &k, &c))) {
            BIO *bi = BIO_new_mem_buf(in, (int)n);
            PKCS7 *p7 = PKCS7_sign(c, k, NULL, bi, PKCS7_BINARY);
            BIO_free(bi);
            if (p7) {
                mid = BIO_new(BIO_s_mem());
                i2d_PKCS7_bio(mid, p7);
                PKCS7_free(p7);
                free(in);
                char *p;
                n = (size_t)BIO_get_mem_data(mid, &p);
                in = malloc(n);
                memcpy(in, p, n);
            } else {
                rc = fail_ossl(ERROR_SIGN_P7_DATA, "PKCS#7 signing with the device's key failed");
            }
            EVP_PKEY_free(k);
            X509_free(c);
        }
    }
    if (!rc) rc = envelope(rc_certs, in, n, res);
    if (!rc) bio_out_b64(env, out, res);
    sk_X509_pop_free(rc_certs, X509_free);
    BIO_free(mid);
    BIO_free(res);
    free(in);
    buf_free(&b);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1EncryptMessage
  (JNIEnv *env, jobject self, jbyteArray ctx, jobjectArray certs, jint count, jbyteArray data,
   jobject out)
{
    return encrypt_message(env, ctx, certs, count, data, out, 0);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1EncryptMessageAndSign
  (JNIEnv *env, jobject self, jbyteArray ctx, jobjectArray certs, jint count, jbyteArray data,
   jobject out)
{
    return encrypt_message(env, ctx, certs, count, data, out, 1);
}

static jint decrypt_message(JNIEnv *env, jbyteArray ctx, jbyteArray msg, jobject out, int verify)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    buf_t b;
    BIO *plain = BIO_new(BIO_s_mem());
    jb_get(env, msg, &b);
    int rc = open_envelope(s, (char *)b.p, b.n, plain);
    if (!rc && verify) {
        char *p;
        long n = BIO_get_mem_data(plain, &p);
        PKCS7 *p7;
        if (!(rc = p7_parse((unsigned char *)p, (size_t)n, NID_pkcs7_signed, &p7))) {
            BIO *content = BIO_new(BIO_s_mem());
            if (PKCS7_verify(p7, NULL, NULL, NULL, content, PKCS7_NOVERIFY | PKCS7_BINARY))
                bio_out_b64(env, out, content);
            else
                rc = fail_ossl(ERROR_CERT_INVALID, "the signature inside the envelope does not verify");
            BIO_free(content);
            PKCS7_free(p7);
        }
    } else if (!rc) {
        bio_out_b64(env, out, plain);
    }
    BIO_free(plain);
    buf_free(&b);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1DecryptMessage
  (JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray msg, jobject out)
{
    return decrypt_message(env, ctx, msg, out, 0);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1DecryptMessageAndVerify
  (JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray msg, jobject out)
{
    return decrypt_message(env, ctx, msg, out, 1);
}

/* ---------------------------------------------------------------- envelope to a key id */

typedef struct {
    ASN1_OCTET_STRING *keyId;
    ASN1_OCTET_STRING *cipher;
    ASN1_OCTET_STRING *encKey;
    ASN1_OCTET_STRING *iv;
    ASN1_OCTET_STRING *data;
} KEYID_ENV;

ASN1_SEQUENCE(KEYID_ENV) = {
    ASN1_SIMPLE(KEYID_ENV, keyId, ASN1_OCTET_STRING),
    ASN1_SIMPLE(KEYID_ENV, cipher, ASN1_OCTET_STRING),
    ASN1_SIMPLE(KEYID_ENV, encKey, ASN1_OCTET_STRING),
    ASN1_SIMPLE(KEYID_ENV, iv, ASN1_OCTET_STRING),
    ASN1_SIMPLE(KEYID_ENV, data, ASN1_OCTET_STRING),
} static_ASN1_SEQUENCE_END(KEYID_ENV)

IMPLEMENT_STATIC_ASN1_ALLOC_FUNCTIONS(KEYID_ENV)
IMPLEMENT_STATIC_ASN1_ENCODE_FUNCTIONS(KEYID_ENV)

static void os_set(ASN1_OCTET_STRING *o, const void *p, size_t n)
{
    ASN1_OCTET_STRING_set(o, p, (int)n);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1EncryptMessageEx
  (JNIEnv *env, jobject self, jbyteArray ctx, jstring data, jstring keyId, jstring pubKey,
   jint pubkeyType, jstring cipherDesc, jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    char *d = js_str(env, data), *kid = js_str(env, keyId), *pub = js_str(env, pubKey);
    char *desc = js_str(env, cipherDesc);
    unsigned char *in = NULL, *ek = NULL, *ct = NULL, key[64], iv[EVP_MAX_IV_LENGTH];
    size_t n, ekn, ctn;
    EVP_PKEY *pk = NULL;
    const EVP_CIPHER *c = desc ? sym_cipher(desc) : NULL;
    int rc = b64_in("original data", d, d ? strlen(d) : 0, &in, &n);
    if (rc) goto done;
    if (!kid || !*kid) { rc = fail(ERROR_PARAM, "no key id"); goto done; }
    if (!c) { rc = fail(ERROR_CIPHER_TYPE_PARAM, "unknown cipher %s", desc ? desc : "(null)"); goto done; }
    if (!pub || !(pk = pub_from(pubkeyType, pub, strlen(pub)))) {
        rc = fail(ERROR_PARAM, "the public key does not parse as PubkeyType %d", (int)pubkeyType);
        goto done;
    }
    int kl = EVP_CIPHER_get_key_length(c), il = EVP_CIPHER_get_iv_length(c);
    RAND_bytes(key, kl);
    if (il > 0) RAND_bytes(iv, il);
    if ((rc = pk_encrypt(pk, CipherType_DER, key, (size_t)kl, &ek, &ekn))) goto done;
    if ((rc = sym_crypt(desc, key, (size_t)kl, il > 0 ? iv : NULL, (size_t)(il > 0 ? il : 0), in, n, 1,
                        &ct, &ctn))) goto done;
    KEYID_ENV *e = KEYID_ENV_new();
    os_set(e->keyId, kid, strlen(kid));
    os_set(e->cipher, desc, strlen(desc));
    os_set(e->encKey, ek, ekn);
    os_set(e->iv, iv, (size_t)(il > 0 ? il : 0));
    os_set(e->data, ct, ctn);
    unsigned char *der = NULL;
    int dl = i2d_KEYID_ENV(e, &der);
    out_b64(env, out, der, (size_t)dl);
    OPENSSL_free(der);
    KEYID_ENV_free(e);
done:
    OPENSSL_cleanse(key, sizeof key);
    EVP_PKEY_free(pk);
    free(in); free(ek); free(ct);
    free(d); free(kid); free(pub); free(desc);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1DecryptMessageEx
  (JNIEnv *env, jobject self, jbyteArray ctx, jstring msg, jstring cipherDesc, jobject out,
   jobject business)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    char *m = js_str(env, msg), *desc = js_str(env, cipherDesc);
    unsigned char *der = NULL, *key = NULL, *pt = NULL;
    size_t dn, kn, ptn;
    KEYID_ENV *e = NULL;
    EVP_PKEY *k = NULL;
    int rc = b64_in("envelope", m, m ? strlen(m) : 0, &der, &dn);
    if (rc) goto done;
    const unsigned char *q = der;
    if (!(e = d2i_KEYID_ENV(NULL, &q, (long)dn)) || q != der + dn) {
        ERR_clear_error();
        rc = fail(ERROR_INVALID_P7_DATA, "the message is not an envelope to a key id");
        goto done;
    }
    if (!desc || !sym_cipher(desc)) {
        rc = fail(ERROR_CIPHER_TYPE_PARAM, "unknown cipher %s", desc ? desc : "(null)");
        goto done;
    }
    if ((size_t)ASN1_STRING_length(e->cipher) != strlen(desc)
        || memcmp(ASN1_STRING_get0_data(e->cipher), desc, strlen(desc)) != 0) {
        rc = fail(ERROR_CIPHER_TYPE_PARAM, "the envelope was made with %.*s, not %s",
                  ASN1_STRING_length(e->cipher), ASN1_STRING_get0_data(e->cipher), desc);
        goto done;
    }
    if ((rc = dev_pair(s, 0, &k, NULL))) goto done;
    if ((rc = pk_decrypt(k, CipherType_DER, ASN1_STRING_get0_data(e->encKey),
                         (size_t)ASN1_STRING_length(e->encKey), &key, &kn))) goto done;
    int il = ASN1_STRING_length(e->iv);
    if ((rc = sym_crypt(desc, key, kn, il ? ASN1_STRING_get0_data(e->iv) : NULL, (size_t)il,
                        ASN1_STRING_get0_data(e->data), (size_t)ASN1_STRING_length(e->data), 0,
                        &pt, &ptn))) goto done;
    out_b64(env, out, pt, ptn);
    out_bytes(env, business, ASN1_STRING_get0_data(e->keyId), (size_t)ASN1_STRING_length(e->keyId));
done:
    if (key) OPENSSL_cleanse(key, kn);
    KEYID_ENV_free(e);
    EVP_PKEY_free(k);
    free(der); free(key); free(pt); free(m); free(desc);
    return rc;
}

/* ---------------------------------------------------------------- session keys */

/* makes the recovered key the session's and writes it in the SessionKeyMode form */
static int session_key_out(JNIEnv *env, smf_session *s, const unsigned char *k, size_t n, int mode,
                           jobject out)
{
    if (n == 0 || n > sizeof s->sessionKey)
        return fail(ERROR_SESSION_KEY, "a session key of %zu bytes is not usable", n);
    memcpy(s->sessionKey, k, n);
    s->sessionKeyLen = (int)n;
    char *t = mode == SessionKeyMode_HEX ? hex_enc(k, n) : b64_enc(k, n);
    out_str(env, out, t);
    free(t);
    return 0;
}

static int check_mode(int mode)
{
    if (mode == SessionKeyMode_BASE64 || mode == SessionKeyMode_HEX) return 0;
    return fail(ERROR_PARAM, "unknown SessionKeyMode %d", mode);
}

#define SK_LEN_DIGITS 4

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1EncSessionkeyAndSign
  (JNIEnv *env, jobject self, jbyteArray ctx, jstring sessionKey, jstring pubKey, jint pubkeyType,
   jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    char *sk = js_str(env, sessionKey), *pub = js_str(env, pubKey);
    unsigned char *key = NULL, *ek = NULL, *sig = NULL;
    size_t kn = 0, ekn, sn;
    EVP_PKEY *pk = NULL, *mine = NULL;
    int rc = b64_in("session key", sk, sk ? strlen(sk) : 0, &key, &kn);
    if (rc) goto done;
    if (kn == 0) { rc = fail(ERROR_PARAM, "the session key is empty"); goto done; }
    if (!pub || !(pk = pub_from(pubkeyType, pub, strlen(pub)))) {
        rc = fail(ERROR_PARAM, "the public key does not parse as PubkeyType %d", (int)pubkeyType);
        goto done;
    }
    if ((rc = dev_pair(s, 1, &mine, NULL))) goto done;
    if ((rc = pk_encrypt(pk, CipherType_DER, key, kn, &ek, &ekn))) goto done;
    if ((rc = pk_sign(mine, NULL, ek, ekn, &sig, &sn))) goto done;
    unsigned char *all = malloc(ekn + 1 + sn);
    memcpy(all, ek, ekn);
    all[ekn] = 0;
    memcpy(all + ekn + 1, sig, sn);
    char *b = b64_enc(all, ekn + 1 + sn);
    char *t = malloc(strlen(b) + SK_LEN_DIGITS + 1);
    sprintf(t, "%0*zu%s", SK_LEN_DIGITS, ekn, b);
    out_str(env, out, t);
    free(t); free(b); free(all);
done:
    if (key) OPENSSL_cleanse(key, kn);
    EVP_PKEY_free(pk);
    EVP_PKEY_free(mine);
    free(key); free(ek); free(sig); free(sk); free(pub);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1DecSessionkeyAndVerify
  (JNIEnv *env, jobject self, jbyteArray ctx, jstring encKey, jstring pubKey, jint pubkeyType,
   jint mode, jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    char *t = js_str(env, encKey), *pub = js_str(env, pubKey);
    unsigned char *all = NULL, *key = NULL;
    size_t an, kn = 0, ekn = 0;
    EVP_PKEY *pk = NULL, *mine = NULL;
    int rc = check_mode(mode);
    if (rc) goto done;
    if (!t) { rc = fail(ERROR_PARAM_NULL, "no encrypted session key"); goto done; }
    for (int i = 0; i < SK_LEN_DIGITS; i++) {
        if (t[i] < '0' || t[i] > '9') {
            rc = fail(ERROR_PARAM, "the encrypted session key does not start with its length");
            goto done;
        }
        ekn = ekn * 10 + (size_t)(t[i] - '0');
    }
    if ((rc = b64_in("encrypted session key", t + SK_LEN_DIGITS, strlen(t + SK_LEN_DIGITS), &all, &an)))
        goto done;
    if (ekn == 0 || an < ekn + 2 || all[ekn] != 0) {
        rc = fail(ERROR_PARAM, "the encrypted session key is not (key, 0x00, signature)");
        goto done;
    }
    if (!pub || !(pk = pub_from(pubkeyType, pub, strlen(pub)))) {
        rc = fail(ERROR_PARAM, "the public key does not parse as PubkeyType %d", (int)pubkeyType);
        goto done;
    }
    if ((rc = pk_verify(pk, NULL, all, ekn, all + ekn + 1, an - ekn - 1))) {
        rc = fail(ERROR_CERT_INVALID, "the signature over the session key does not verify");
        goto done;
    }
    if ((rc = dev_pair(s, 0, &mine, NULL))) goto done;
    if ((rc = pk_decrypt(mine, CipherType_DER, all, ekn, &key, &kn))) goto done;
    rc = session_key_out(env, s, key, kn, mode, out);
done:
    if (key) OPENSSL_cleanse(key, kn);
    EVP_PKEY_free(pk);
    EVP_PKEY_free(mine);
    free(all); free(key); free(t); free(pub);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1DeryptSessionKey
  (JNIEnv *env, jobject self, jbyteArray ctx, jstring encKey, jint cipherType, jint mode,
   jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    char *t = js_str(env, encKey);
    unsigned char *ek = NULL, *key = NULL;
    size_t ekn, kn = 0;
    EVP_PKEY *mine = NULL;
    int rc = check_mode(mode);
    if (!rc) rc = b64_in("encrypted session key", t, t ? strlen(t) : 0, &ek, &ekn);
    if (!rc) rc = dev_pair(s, 0, &mine, NULL);
    if (!rc) rc = pk_decrypt(mine, cipherType, ek, ekn, &key, &kn);
    if (!rc) rc = session_key_out(env, s, key, kn, mode, out);
    if (key) OPENSSL_cleanse(key, kn);
    EVP_PKEY_free(mine);
    free(ek); free(key); free(t);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1EncryptDataBySessionKey
  (JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray data, jstring cipherDesc, jbyteArray iv,
   jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    if (s->sessionKeyLen <= 0) return fail(ERROR_SESSION_KEY, "the session has no session key yet");
    char *desc = js_str(env, cipherDesc);
    buf_t in, ivb;
    unsigned char *ct = NULL;
    size_t n;
    jb_raw(env, data, &in);
    jb_raw(env, iv, &ivb);
    int rc = sym_crypt(desc ? desc : "", s->sessionKey, (size_t)s->sessionKeyLen, ivb.p, ivb.n,
                       in.p ? in.p : (unsigned char *)"", in.n, 1, &ct, &n);
    if (!rc) {
        size_t dn = strlen(desc) + 1;
        unsigned char *all = malloc(dn + n);
        memcpy(all, desc, dn);
        memcpy(all + dn, ct, n);
        out_bytes(env, out, all, dn + n);
        free(all);
    }
    free(ct); free(desc);
    buf_free(&in);
    buf_free(&ivb);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1DecryptDataBySessionKey
  (JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray data, jbyteArray iv, jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    if (s->sessionKeyLen <= 0) return fail(ERROR_SESSION_KEY, "the session has no session key yet");
    buf_t in, ivb;
    unsigned char *pt = NULL;
    size_t n, dn;
    jb_raw(env, data, &in);
    jb_raw(env, iv, &ivb);
    const char *desc = in.p ? memchr(in.p, 0, in.n) : NULL;
    int rc = desc ? 0 : fail(ERROR_CIPHER_TYPE_PARAM, "the encrypted data does not name its cipher");
    if (!rc) desc = (const char *)in.p, dn = strlen(desc) + 1;
    if (!rc) rc = sym_crypt(desc, s->sessionKey, (size_t)s->sessionKeyLen, ivb.p, ivb.n,
                            in.p + dn, in.n - dn, 0, &pt, &n);
    if (!rc) out_bytes(env, out, pt, n);
    free(pt);
    buf_free(&in);
    buf_free(&ivb);
    return rc;
}

/* ---------------------------------------------------------------- keys by key id, SM2 decryption */

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1CipherByKeyID
  (JNIEnv *env, jobject self, jbyteArray ctx, jint mode, jstring cipherDesc, jstring keyId,
   jbyteArray iv, jbyteArray data, jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    if (mode != CipherOption_ENCRYPT && mode != CipherOption_DECRYPT)
        return fail(ERROR_PARAM, "unknown CipherOption %d", (int)mode);
    char *desc = js_str(env, cipherDesc), *kid = js_str(env, keyId);
    const EVP_CIPHER *c = desc ? sym_cipher(desc) : NULL;
    unsigned char *key = NULL, *res = NULL;
    size_t kn = 0, rn;
    buf_t in, ivb;
    jb_raw(env, data, &in);
    jb_raw(env, iv, &ivb);
    int rc = 0;
    if (!kid || !*kid) {
        rc = fail(ERROR_PARAM, "no key id");
    } else if (!c) {
        rc = fail(ERROR_CIPHER_TYPE_PARAM, "unknown cipher %s", desc ? desc : "(null)");
    } else {
        unsigned char h[32];
        char name[80], path[SMF_PATH + 400];
        EVP_Digest(kid, strlen(kid), h, NULL, EVP_sha256(), NULL);
        char *hx = hex_enc(h, sizeof h);
        snprintf(name, sizeof name, "keyid_%s", hx);
        free(hx);
        dev_path(s, name, path, sizeof path);
        if (file_read(path, &key, &kn) != 0) {
            key = NULL;
            if (mode == CipherOption_DECRYPT) {
                rc = fail(ERROR_KEYPAIR_NOT_FOUND, "the device has no key for key id %s", kid);
            } else {
                kn = (size_t)EVP_CIPHER_get_key_length(c);
                key = malloc(kn);
                RAND_bytes(key, (int)kn);
                if (file_write(path, key, kn) != 0)
                    rc = fail(ERROR_PARAM, "cannot store the key of key id %s", kid);
            }
        }
        if (!rc)
            rc = sym_crypt(desc, key, kn, ivb.p, ivb.n, in.p ? in.p : (unsigned char *)"", in.n,
                           mode == CipherOption_ENCRYPT, &res, &rn);
        if (!rc) out_bytes(env, out, res, rn);
    }
    if (key) OPENSSL_cleanse(key, kn);
    free(key); free(res); free(desc); free(kid);
    buf_free(&in);
    buf_free(&ivb);
    return rc;
}

static int is_sm2(EVP_PKEY *k)
{
    char g[64] = "";
    size_t gl;
    if (EVP_PKEY_is_a(k, "SM2")) return 1;
    return EVP_PKEY_is_a(k, "EC") && EVP_PKEY_get_group_name(k, g, sizeof g, &gl)
           && strcmp(g, "SM2") == 0;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1EccDeCryptData
  (JNIEnv *env, jobject self, jbyteArray ctx, jstring b64Cipher, jint cipherType, jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    char *t = js_str(env, b64Cipher);
    unsigned char *ct = NULL, *pt = NULL;
    size_t cn, pn = 0;
    EVP_PKEY *k = NULL;
    int rc = b64_in("SM2 ciphertext", t, t ? strlen(t) : 0, &ct, &cn);
    if (!rc) rc = dev_pair(s, 0, &k, NULL);
    if (!rc && !is_sm2(k)) rc = fail(ERROR_KEYPAIR_NOT_FOUND, "the device's encryption key is not SM2");
    if (!rc) rc = pk_decrypt(k, cipherType, ct, cn, &pt, &pn);
    if (!rc) out_b64(env, out, pt, pn);
    if (pt) OPENSSL_cleanse(pt, pn);
    EVP_PKEY_free(k);
    free(ct); free(pt); free(t);
    return rc;
}
