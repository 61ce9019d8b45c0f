/* Stand-in for the native library smfapi_jni, written for this project on OpenSSL 3 (see frame.c).
 * The device keys at work, first half: certificates and their items, public keys, PFX import,
 * raw signatures (SMF_SignData*, SMF_VerifyData) and PKCS#7 signed messages. */
#include "smf_stub.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/bio.h>
#include <openssl/bn.h>
#include <openssl/err.h>
#include <openssl/objects.h>
#include <openssl/pkcs12.h>
#include <openssl/pkcs7.h>
#include <openssl/x509.h>

#define JNI(name) JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1##name

/* ---------------------------------------------------------------- helpers */

static int b64_arg(JNIEnv *env, jbyteArray a, const char *what, unsigned char **out, size_t *outlen)
{
    buf_t b;
    jb_get(env, a, &b);
    int rc = b64_in(what, (char *)b.p, b.n, out, outlen);
    buf_free(&b);
    return rc;
}

/* the device's key and certificate of that kind (either pointer may be NULL when not needed) */
static int dev_pair(const smf_session *s, int sign, EVP_PKEY **k, X509 **c)
{
    if (k && !(*k = dev_key(s, sign)))
        return fail(ERROR_KEYPAIR_NOT_FOUND, "the device has no %s key pair", sign ? "signing" : "encryption");
    if (c && !(*c = dev_cert(s, sign))) {
        if (k) {
            EVP_PKEY_free(*k);
            *k = NULL;
        }
        return fail(ERROR_CERT_UNFIND, "the device has no %s certificate", sign ? "signing" : "encryption");
    }
    return 0;
}

/* the certificate of a CertType code */
static int dev_cert_of(const smf_session *s, int certType, X509 **c)
{
    if (certType != CertType_SIGN && certType != CertType_ENC)
        return fail(ERROR_PARAM_CERTTYPE, "unknown certificate type %d", certType);
    return dev_pair(s, certType == CertType_SIGN, NULL, c);
}

/* a signed PKCS#7 from Base64 DER */
static int p7_in(const char *text, size_t n, PKCS7 **p7)
{
    unsigned char *der;
    size_t len;
    int rc = b64_in("PKCS#7 message", text, n, &der, &len);
    if (rc) return rc;
    const unsigned char *q = der;
    *p7 = d2i_PKCS7(NULL, &q, (long)len);
    free(der);
    if (!*p7) return fail_ossl(ERROR_INVALID_P7_DATA, "the message is not PKCS#7");
    if (!PKCS7_type_is_signed(*p7)) {
        PKCS7_free(*p7);
        *p7 = NULL;
        return fail(ERROR_INVALID_P7_DATA, "the PKCS#7 message is not signed data");
    }
    return 0;
}

/* 1 when a signer info has SM3 with RSA, which OpenSSL 3.0's PKCS7 cannot check */
static int p7_has_rsa_sm3(PKCS7 *p7)
{
    STACK_OF(PKCS7_SIGNER_INFO) *sis = PKCS7_get_signer_info(p7);
    for (int i = 0; i < sk_PKCS7_SIGNER_INFO_num(sis); i++) {
        PKCS7_SIGNER_INFO *si = sk_PKCS7_SIGNER_INFO_value(sis, i);
        if (OBJ_obj2nid(si->digest_alg->algorithm) == NID_sm3
            && OBJ_obj2nid(si->digest_enc_alg->algorithm) == NID_rsaEncryption)
            return 1;
    }
    return 0;
}

/* checks every signer of a message that has one with SM3 and RSA: the messageDigest attribute
 * against the content's digest, and the signature over the DER of the signed attributes (over the
 * content when there are none) with pk_verify; 1 when all verify */
static int p7_signers_ok(PKCS7 *p7, STACK_OF(X509) *certs, int flags, const unsigned char *data,
                         size_t n)
{
    if (!data) {
        ASN1_OCTET_STRING *os = PKCS7_type_is_data(p7->d.sign->contents) ? p7->d.sign->contents->d.data : NULL;
        if (!os) return 0;
        data = os->data;
        n = (size_t)os->length;
    }
    STACK_OF(PKCS7_SIGNER_INFO) *sis = PKCS7_get_signer_info(p7);
    STACK_OF(X509) *signers = PKCS7_get0_signers(p7, certs, flags);
    int ok = signers != NULL;
    for (int i = 0; ok && i < sk_PKCS7_SIGNER_INFO_num(sis); i++) {
        PKCS7_SIGNER_INFO *si = sk_PKCS7_SIGNER_INFO_value(sis, i);
        const EVP_MD *md = EVP_get_digestbyobj(si->digest_alg->algorithm);
        unsigned char d[EVP_MAX_MD_SIZE], *attrs = NULL;
        unsigned int dn = 0;
        int an = 0;
        if (sk_X509_ATTRIBUTE_num(si->auth_attr) > 0) {
            ASN1_OCTET_STRING *md_attr = PKCS7_digest_from_attributes(si->auth_attr);
            ok = md && md_attr && EVP_Digest(data, n, d, &dn, md, NULL)
                 && (unsigned int)md_attr->length == dn && memcmp(md_attr->data, d, dn) == 0
                 && (an = ASN1_item_i2d((ASN1_VALUE *)si->auth_attr, &attrs, ASN1_ITEM_rptr(PKCS7_ATTR_VERIFY))) > 0;
        }
        ok = ok && md && pk_verify(X509_get0_pubkey(sk_X509_value(signers, i)), md, attrs ? attrs : data,
                                   attrs ? (size_t)an : n, si->enc_digest->data,
                                   (size_t)si->enc_digest->length) == 0;
        OPENSSL_free(attrs);
    }
    sk_X509_free(signers);
    return ok;
}

/* checks the signature of a signed PKCS#7 (content from the message, or indata for a detached
 * one); with cert, that certificate must be the signer's; the content goes to out if given */
static int p7_check(PKCS7 *p7, const unsigned char *indata, size_t inlen, X509 *cert, BIO *out)
{
    if (!indata && PKCS7_get_detached(p7))
        return fail(ERROR_INVALID_P7_DATA, "the PKCS#7 message is detached and carries no content");
    BIO *in = indata ? BIO_new_mem_buf(indata, (int)inlen) : NULL;
    STACK_OF(X509) *certs = NULL;
    int flags = PKCS7_NOVERIFY | PKCS7_BINARY;
    if (cert) {
        certs = sk_X509_new_null();
        sk_X509_push(certs, cert);
        flags |= PKCS7_NOINTERN;
    }
    int sm3 = p7_has_rsa_sm3(p7);
    int ok = PKCS7_verify(p7, certs, NULL, in, out, flags | (sm3 ? PKCS7_NOSIGS : 0));
    if (ok == 1 && sm3) ok = p7_signers_ok(p7, certs, flags, indata, inlen);
    sk_X509_free(certs);
    BIO_free(in);
    return ok == 1 ? 0 : fail_ossl(ERROR_CERT_INVALID, "the PKCS#7 signature does not verify");
}

/* the signer info's signing time and messageDigest (SM3 of data) and its SM3-with-RSA signature
 * over the DER of its signed attributes, which OpenSSL 3.0's PKCS7 cannot make; the content is
 * put in unless detached; 1 when done */
static int p7_sign_rsa_sm3(PKCS7 *p7, PKCS7_SIGNER_INFO *si, EVP_PKEY *k, const unsigned char *data,
                           size_t n, int detached)
{
    unsigned char d[32], *attrs = NULL, *sig = NULL;
    size_t sn = 0;
    int an = 0;
    int ok = EVP_Digest(data, n, d, NULL, EVP_sm3(), NULL) && PKCS7_add0_attrib_signing_time(si, NULL)
             && PKCS7_add1_attrib_digest(si, d, sizeof d)
             && (an = ASN1_item_i2d((ASN1_VALUE *)si->auth_attr, &attrs, ASN1_ITEM_rptr(PKCS7_ATTR_SIGN))) > 0
             && pk_sign(k, EVP_sm3(), attrs, (size_t)an, &sig, &sn) == 0
             && ASN1_STRING_set(si->enc_digest, sig, (int)sn)
             && (detached || ASN1_OCTET_STRING_set(p7->d.sign->contents->d.data, data, (int)n));
    OPENSSL_free(attrs);
    free(sig);
    return ok;
}

/* a PKCS#7 signed with the device's signing key, as Base64 DER */
static int p7_sign(const smf_session *s, const unsigned char *data, size_t n, const EVP_MD *md,
                   int detached, char **b64)
{
    EVP_PKEY *k;
    X509 *c;
    int rc = dev_pair(s, 1, &k, &c);
    if (rc) return rc;
    int flags = PKCS7_PARTIAL | PKCS7_BINARY | (detached ? PKCS7_DETACHED : 0);
    BIO *in = BIO_new_mem_buf(data, (int)n);
    PKCS7 *p7 = PKCS7_sign(NULL, NULL, NULL, NULL, flags);
    unsigned char *der = NULL;
    int len = -1;
    PKCS7_SIGNER_INFO *si = p7 ? PKCS7_sign_add_signer(p7, c, k, md, 0) : NULL;
    if (si && (rsa_sm3(k, md) ? p7_sign_rsa_sm3(p7, si, k, data, n, detached) : PKCS7_final(p7, in, flags)))
        len = i2d_PKCS7(p7, &der);
    if (len > 0) *b64 = b64_enc(der, (size_t)len);
    else rc = fail_ossl(ERROR_SIGN_P7_DATA, "cannot make the PKCS#7 signature");
    OPENSSL_free(der);
    PKCS7_free(p7);
    BIO_free(in);
    EVP_PKEY_free(k);
    X509_free(c);
    return rc;
}

/* a raw signature over data with the device's signing key */
static int raw_sign(const smf_session *s, const unsigned char *data, size_t n, const EVP_MD *md,
                    unsigned char **sig, size_t *siglen)
{
    EVP_PKEY *k;
    int rc = dev_pair(s, 1, &k, NULL);
    if (rc) return rc;
    rc = pk_sign(k, md, data, n, sig, siglen);
    EVP_PKEY_free(k);
    return rc;
}

/* ---------------------------------------------------------------- certificate items */

/* CertItemName constants by code */
static const char *const ITEM_NAMES[] = {
    "CERT_INFO_SERIALNUMBER", "CERT_INFO_DEC_SERIALNUMBER",
    "CERT_INFO_ISSUER_CN", "CERT_INFO_ISSUER_E", "CERT_INFO_ISSUER_OU", "CERT_INFO_ISSUER_O",
    "CERT_INFO_ISSUER_L", "CERT_INFO_ISSUER_S", "CERT_INFO_ISSUER_ST", "CERT_INFO_ISSUER_C",
    "CERT_INFO_ISSUER_G", "CERT_INFO_ISSUER_I", "CERT_INFO_ISSUER_T", "CERT_INFO_ISSUER_DN",
    "CERT_INFO_SUBJECT_CN", "CERT_INFO_SUBJECT_E", "CERT_INFO_SUBJECT_OU", "CERT_INFO_SUBJECT_O",
    "CERT_INFO_SUBJECT_L", "CERT_INFO_SUBJECT_S", "CERT_INFO_SUBJECT_ST", "CERT_INFO_SUBJECT_C",
    "CERT_INFO_SUBJECT_G", "CERT_INFO_SUBJECT_I", "CERT_INFO_SUBJECT_T", "CERT_INFO_SUBJECT_DN",
    "CERT_INFO_BODY_BASE64", "CERT_INFO_PUBLIC_KEY", "CERT_KEY_HASH",
};
#define N_ITEMS ((int)(sizeof ITEM_NAMES / sizeof ITEM_NAMES[0]))
/* the attributes of the ISSUER_ and SUBJECT_ items CN .. T, then DN */
static const int NAME_NIDS[] = {
    NID_commonName, NID_pkcs9_emailAddress, NID_organizationalUnitName, NID_organizationName,
    NID_localityName, NID_stateOrProvinceName, NID_stateOrProvinceName, NID_countryName,
    NID_givenName, NID_initials, NID_title,
};

/* the values of an attribute of a name, joined by ",", as UTF-8 (malloc'd) */
static char *name_values(const X509_NAME *nm, const ASN1_OBJECT *obj)
{
    BIO *b = BIO_new(BIO_s_mem());
    for (int i = -1; (i = X509_NAME_get_index_by_OBJ(nm, obj, i)) >= 0;) {
        unsigned char *u = NULL;
        int n = ASN1_STRING_to_UTF8(&u, X509_NAME_ENTRY_get_data(X509_NAME_get_entry(nm, i)));
        if (n < 0) continue;
        if (BIO_pending(b) > 0) BIO_write(b, ",", 1);
        BIO_write(b, u, n);
        OPENSSL_free(u);
    }
    char *p;
    long n = BIO_get_mem_data(b, &p);
    char *r = strndup(n > 0 ? p : "", n > 0 ? (size_t)n : 0);
    BIO_free(b);
    return r;
}

static char *name_line(const X509_NAME *nm)
{
    BIO *b = BIO_new(BIO_s_mem());
    X509_NAME_print_ex(b, nm, 0, ASN1_STRFLGS_ESC_2253 | ASN1_STRFLGS_ESC_CTRL
                       | ASN1_STRFLGS_UTF8_CONVERT | XN_FLAG_SEP_CPLUS_SPC | XN_FLAG_FN_SN
                       | XN_FLAG_DUMP_UNKNOWN_FIELDS);
    char *p;
    long n = BIO_get_mem_data(b, &p);
    char *r = strndup(n > 0 ? p : "", n > 0 ? (size_t)n : 0);
    BIO_free(b);
    return r;
}

char *cert_item(X509 *c, int item)
{
    if (item == CertItemName_CERT_INFO_SERIALNUMBER) return cert_cid(c);
    if (item == CertItemName_CERT_INFO_DEC_SERIALNUMBER) {
        BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(c), NULL);
        char *d = BN_bn2dec(bn), *r = strdup(d);
        OPENSSL_free(d);
        BN_free(bn);
        return r;
    }
    if (item == CertItemName_CERT_INFO_BODY_BASE64) return cert_b64(c);
    if (item == CertItemName_CERT_INFO_PUBLIC_KEY) {
        unsigned char *der = NULL;
        int n = i2d_PUBKEY(X509_get0_pubkey(c), &der);
        char *r = b64_enc(der, n > 0 ? (size_t)n : 0);
        OPENSSL_free(der);
        return r;
    }
    if (item == CertItemName_CERT_KEY_HASH) {
        unsigned char md[EVP_MAX_MD_SIZE];
        unsigned int n = 0;
        X509_pubkey_digest(c, EVP_sha1(), md, &n);
        return hex_enc(md, n);
    }
    int subject = item >= CertItemName_CERT_INFO_SUBJECT_CN;
    const X509_NAME *nm = subject ? X509_get_subject_name(c) : X509_get_issuer_name(c);
    int k = item - (subject ? CertItemName_CERT_INFO_SUBJECT_CN : CertItemName_CERT_INFO_ISSUER_CN);
    if (k == CertItemName_CERT_INFO_ISSUER_DN - CertItemName_CERT_INFO_ISSUER_CN) return name_line(nm);
    ASN1_OBJECT *obj = OBJ_nid2obj(NAME_NIDS[k]);
    return name_values(nm, obj);
}

/* ---------------------------------------------------------------- certificates and keys */

JNI(GetCid)(JNIEnv *env, jobject self, jbyteArray ctx, jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    X509 *c;
    int rc = dev_pair(s, 1, NULL, &c);
    if (rc) return rc;
    char *cid = cert_cid(c);
    out_str(env, out, cid);
    free(cid);
    X509_free(c);
    return 0;
}

JNI(ExportCertificate)(JNIEnv *env, jobject self, jbyteArray ctx, jint certType, jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    X509 *c;
    int rc = dev_cert_of(s, certType, &c);
    if (rc) return rc;
    char *t = cert_b64(c);
    out_str(env, out, t);
    free(t);
    X509_free(c);
    return 0;
}

JNI(ExportPublicKey)(JNIEnv *env, jobject self, jbyteArray ctx, jboolean isSign, jint pubkeyType,
                     jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    EVP_PKEY *k = NULL;
    X509 *c = NULL;
    int rc;
    if (pubkeyType == PubkeyType_PUBKEY_IN_CERT) {
        /* the key that the certificate carries, as SubjectPublicKeyInfo */
        if ((rc = dev_pair(s, isSign ? 1 : 0, NULL, &c))) return rc;
        k = X509_get_pubkey(c);
        X509_free(c);
        pubkeyType = PubkeyType_PUBKEY_DER;
    } else if ((rc = dev_pair(s, isSign ? 1 : 0, &k, NULL))) {
        return rc;
    }
    char *t = pub_to(k, pubkeyType);
    if (t) out_str(env, out, t);
    else rc = fail(ERROR_EXPORT_PUBKEY, "the %s key does not fit public key form %d",
                   EVP_PKEY_get0_type_name(k), pubkeyType);
    free(t);
    EVP_PKEY_free(k);
    return rc;
}

JNI(GetCertInfo)(JNIEnv *env, jobject self, jbyteArray ctx, jint certType, jbyteArray itemName,
                 jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    char *name = jb_str(env, itemName), *end = NULL;
    int item = -1;
    if (name && *name) {
        long v = strtol(name, &end, 10);
        if (*end == 0) item = (int)v;
        for (int i = 0; i < N_ITEMS && item < 0; i++)
            if (strcmp(name, ITEM_NAMES[i]) == 0) item = i;
    }
    if (item < 0 || item >= N_ITEMS) {
        int rc = fail(ERROR_PARAM, "unknown certificate item \"%s\"", name ? name : "");
        free(name);
        return rc;
    }
    free(name);
    X509 *c;
    int rc = dev_cert_of(s, certType, &c);
    if (rc) return rc;
    char *t = cert_item(c, item);
    out_str(env, out, t);
    free(t);
    X509_free(c);
    return 0;
}

JNI(GetCertInfoByOid)(JNIEnv *env, jobject self, jbyteArray ctx, jint certType, jbyteArray oid,
                      jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    char *t = jb_str(env, oid);
    ASN1_OBJECT *obj = t ? OBJ_txt2obj(t, 1) : NULL;
    int rc = obj ? 0 : fail(ERROR_PARAM, "\"%s\" is not a dotted OID", t ? t : "");
    free(t);
    X509 *c = NULL;
    if (!rc) rc = dev_cert_of(s, certType, &c);
    if (!rc) {
        char *v = name_values(X509_get_subject_name(c), obj);
        out_str(env, out, v);
        free(v);
    }
    X509_free(c);
    ASN1_OBJECT_free(obj);
    ERR_clear_error();
    return rc;
}

JNI(GetCertExpired)(JNIEnv *env, jobject self, jbyteArray ctx, jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    X509 *c;
    int rc = dev_pair(s, 1, NULL, &c);
    if (rc) return rc;
    int days = 0, secs = 0;
    if (!ASN1_TIME_diff(&days, &secs, NULL, X509_get0_notAfter(c)))
        rc = fail_ossl(ERROR_CERT_INVALID, "cannot read the certificate's end date");
    else out_int(env, out, days);
    X509_free(c);
    return rc;
}

JNI(ImportPfx)(JNIEnv *env, jobject self, jbyteArray ctx, jboolean isSign, jbyteArray pfx,
               jbyteArray pwd)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    /* DER, read whole: a PFX may well end in a zero byte */
    buf_t der;
    jb_raw(env, pfx, &der);
    if (der.n == 0) {
        buf_free(&der);
        return fail(ERROR_PARAM_NULL, "no PFX given");
    }
    const unsigned char *q = der.p;
    PKCS12 *p12 = d2i_PKCS12(NULL, &q, (long)der.n);
    buf_free(&der);
    char *pass = jb_str(env, pwd);
    EVP_PKEY *k = NULL;
    X509 *c = NULL;
    int rc = 0;
    if (!p12) rc = fail_ossl(ERROR_CERT_INVALID, "the data is not a PFX");
    else if (!PKCS12_parse(p12, pass ? pass : "", &k, &c, NULL))
        rc = fail_ossl(ERROR_CERT_INVALID, "cannot open the PFX (wrong password?)");
    else if (!k || !c) rc = fail(ERROR_CERT_INVALID, "the PFX lacks a key or a certificate");
    else if (X509_check_private_key(c, k) != 1)
        rc = fail_ossl(ERROR_CERT_INVALID, "the PFX's key does not match its certificate");
    else if (dev_save_key(s, isSign ? 1 : 0, k) || dev_save_cert(s, isSign ? 1 : 0, c))
        rc = fail(ERROR_PARAM, "cannot store the key and certificate in %s", s->devDir);
    free(pass);
    EVP_PKEY_free(k);
    X509_free(c);
    PKCS12_free(p12);
    return rc;
}

/* ---------------------------------------------------------------- raw signatures */

JNI(SignData)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray b64Origin, jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    unsigned char *data, *sig = NULL;
    size_t n, siglen;
    int rc = b64_arg(env, b64Origin, "original", &data, &n);
    if (!rc) rc = raw_sign(s, data, n, NULL, &sig, &siglen);
    if (!rc) out_b64(env, out, sig, siglen);
    free(data);
    free(sig);
    return rc;
}

JNI(SignData_1ex)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray origin, jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    buf_t b;
    jb_get(env, origin, &b);
    unsigned char *sig = NULL;
    size_t siglen;
    int rc = b.p ? raw_sign(s, b.p, b.n, NULL, &sig, &siglen) : fail(ERROR_PARAM_NULL, "no original given");
    if (!rc) out_b64(env, out, sig, siglen);
    buf_free(&b);
    free(sig);
    return rc;
}

JNI(SignData_1Ext)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray b64Origin, jint digestType,
                   jint outFormat, jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    const EVP_MD *md = md_by_type(digestType);
    if (!md) return fail(ERROR_DIGEST_TYPE_PARAM, "unknown digest type %d", digestType);
    if (outFormat != SignFormatType_BINARY && outFormat != SignFormatType_BASE64)
        return fail(ERROR_PARAM, "unknown signature format %d", outFormat);
    unsigned char *data, *sig = NULL;
    size_t n, siglen;
    int rc = b64_arg(env, b64Origin, "original", &data, &n);
    if (!rc) rc = raw_sign(s, data, n, md, &sig, &siglen);
    if (!rc && outFormat == SignFormatType_BASE64) out_b64(env, out, sig, siglen);
    else if (!rc) out_bytes(env, out, sig, siglen);
    free(data);
    free(sig);
    return rc;
}

JNI(VerifyData)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray b64Cert, jint digestType,
                jbyteArray b64Origin, jbyteArray b64Sig)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    const EVP_MD *md = md_by_type(digestType);
    if (!md) return fail(ERROR_DIGEST_TYPE_PARAM, "unknown digest type %d", digestType);
    buf_t cb;
    jb_get(env, b64Cert, &cb);
    X509 *c = cb.p ? cert_from_text((char *)cb.p, cb.n) : NULL;
    buf_free(&cb);
    if (!c) return fail(ERROR_CERT_INVALID, "the certificate does not parse");
    unsigned char *data = NULL, *sig = NULL;
    size_t n, siglen;
    int rc = b64_arg(env, b64Origin, "original", &data, &n);
    if (!rc) rc = b64_arg(env, b64Sig, "signature", &sig, &siglen);
    if (!rc) rc = pk_verify(X509_get0_pubkey(c), md, data, n, sig, siglen);
    free(data);
    free(sig);
    X509_free(c);
    return rc;
}

/* ---------------------------------------------------------------- PKCS#7 signed messages */

static int sign_message(JNIEnv *env, jbyteArray ctx, jbyteArray b64Origin, const EVP_MD *md,
                        int detached, jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    unsigned char *data;
    size_t n;
    char *p7 = NULL;
    int rc = b64_arg(env, b64Origin, "original", &data, &n);
    if (!rc) rc = p7_sign(s, data, n, md, detached, &p7);
    if (!rc) out_str(env, out, p7);
    free(data);
    free(p7);
    return rc;
}

JNI(SignMessage)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray b64Origin, jobject out)
{
    return sign_message(env, ctx, b64Origin, NULL, 0, out);
}

JNI(SignMessage_1Ext)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray b64Origin,
                      jint digestType, jint signFlag, jobject out)
{
    const EVP_MD *md = md_by_type(digestType);
    if (!md) return fail(ERROR_DIGEST_TYPE_PARAM, "unknown digest type %d", digestType);
    if (signFlag != SignFlag_ATTACHED && signFlag != SignFlag_DETACHED)
        return fail(ERROR_PARAM, "unknown sign flag %d", signFlag);
    return sign_message(env, ctx, b64Origin, md, signFlag == SignFlag_DETACHED, out);
}

/* verifies an attached message; its content goes to out (Base64 text when asB64) if out given */
static int verify_attached(JNIEnv *env, jbyteArray ctx, jbyteArray b64P7, int asB64, jobject out)
{
    if (!session_get(env, ctx)) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    buf_t b;
    jb_get(env, b64P7, &b);
    PKCS7 *p7 = NULL;
    int rc = p7_in((char *)b.p, b.n, &p7);
    buf_free(&b);
    BIO *content = BIO_new(BIO_s_mem());
    if (!rc) rc = p7_check(p7, NULL, 0, NULL, content);
    if (!rc && out) {
        char *p;
        long n = BIO_get_mem_data(content, &p);
        if (asB64) out_b64(env, out, (unsigned char *)p, (size_t)n);
        else out_bytes(env, out, p, (size_t)n);
    }
    BIO_free(content);
    PKCS7_free(p7);
    return rc;
}

JNI(VerifyMessage)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray b64P7)
{
    return verify_attached(env, ctx, b64P7, 0, NULL);
}

JNI(VerifyMessage_1Ex)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray b64P7, jint asB64,
                       jobject out)
{
    return verify_attached(env, ctx, b64P7, asB64 != 0, out);
}

/* verifies a detached message over the original, signed with the given certificate; with
 * online, the server must have issued it and not revoked it */
static int verify_detached(smf_session *s, const char *b64Origin, size_t on, const char *b64Cert,
                           size_t cn, const char *b64P7, size_t pn, int online)
{
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    X509 *c = b64Cert ? cert_from_text(b64Cert, cn) : NULL;
    if (!c) return fail(ERROR_CERT_INVALID, "the signer's certificate does not parse");
    unsigned char *data = NULL;
    size_t n;
    PKCS7 *p7 = NULL;
    int rc = b64_in("original", b64Origin, on, &data, &n);
    if (!rc) rc = p7_in(b64P7, pn, &p7);
    if (!rc) rc = p7_check(p7, data, n, c, NULL);
    if (!rc && online) rc = srv_cert_check(s, c);
    PKCS7_free(p7);
    free(data);
    X509_free(c);
    return rc;
}

JNI(VerifyMessage_1Ext)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray b64Origin,
                        jbyteArray b64Cert, jbyteArray b64P7)
{
    buf_t o, c, p;
    jb_get(env, b64Origin, &o);
    jb_get(env, b64Cert, &c);
    jb_get(env, b64P7, &p);
    int rc = verify_detached(session_get(env, ctx), (char *)o.p, o.n, (char *)c.p, c.n,
                             (char *)p.p, p.n, 0);
    buf_free(&o);
    buf_free(&c);
    buf_free(&p);
    return rc;
}

JNI(VerifyMessageOnline)(JNIEnv *env, jobject self, jbyteArray ctx, jstring b64Origin,
                         jstring b64Cert, jstring b64P7)
{
    char *o = js_str(env, b64Origin), *c = js_str(env, b64Cert), *p = js_str(env, b64P7);
    int rc = verify_detached(session_get(env, ctx), o, o ? strlen(o) : 0, c, c ? strlen(c) : 0,
                             p, p ? strlen(p) : 0, 1);
    free(o);
    free(c);
    free(p);
    return rc;
}

JNI(ParseSignedMessage)(JNIEnv *env, jobject self, jstring b64P7, jint index, jint item, jobject out)
{
    char *t = js_str(env, b64P7);
    PKCS7 *p7 = NULL;
    int rc = p7_in(t, t ? strlen(t) : 0, &p7);
    free(t);
    if (rc) return rc;
    STACK_OF(PKCS7_SIGNER_INFO) *sis = PKCS7_get_signer_info(p7);
    int count = sis ? sk_PKCS7_SIGNER_INFO_num(sis) : 0;
    PKCS7_SIGNER_INFO *si = index >= 0 && index < count ? sk_PKCS7_SIGNER_INFO_value(sis, index) : NULL;
    if (!si) {
        rc = fail(ERROR_PARAM, "signer %d asked, the message has %d", index, count);
    } else if (item == SignDataItem_CONTENT) {
        PKCS7 *inner = p7->d.sign->contents;
        if (PKCS7_get_detached(p7) || !PKCS7_type_is_data(inner))
            rc = fail(ERROR_PARAM, "the message carries no content (detached)");
        else out_b64(env, out, inner->d.data->data, (size_t)inner->d.data->length);
    } else if (item == SignDataItem_SIGNER_CERT) {
        X509 *c = X509_find_by_issuer_and_serial(p7->d.sign->cert, si->issuer_and_serial->issuer,
                                                 si->issuer_and_serial->serial);
        if (!c) {
            rc = fail(ERROR_CERT_UNFIND, "the message does not carry signer %d's certificate", index);
        } else {
            char *b = cert_b64(c);
            out_str(env, out, b);
            free(b);
        }
    } else if (item == SignDataItem_SIGNATURE) {
        out_b64(env, out, si->enc_digest->data, (size_t)si->enc_digest->length);
    } else {
        rc = fail(ERROR_PARAM, "unknown signed data item %d", item);
    }
    PKCS7_free(p7);
    return rc;
}
