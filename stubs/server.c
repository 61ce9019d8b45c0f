/* Stand-in for the native library smfapi_jni, written for this project on OpenSSL 3.
 * The certificate server with its CA and its SMS/captcha channel, plain and in-process:
 * SMF_RegisterUser, SMF_InitAuth(_Ex), SMF_DoAuth(Ex), SMF_ClearAuthToken, SMF_GetExtraAuthData,
 * SMF_CertFastMgr, SMF_CertEnroll/Delay/Renew/Update/Install/Recover/Revoke/RevokeByCid(s),
 * SMF_CertAliasUpdate, SMF_CertQueryAllEndpoint, SMF_PinReset; and the shared srv_status /
 * srv_cert_check.
 *
 * Files: the CA in <certDir>/ca.key and <certDir>/ca.crt, made on first use. The server's record
 * of a user sits beside the device folders, in <certDir>/.server/ (outside <certDir>/<uid>/, so a
 * device reset keeps it): <uid>.user holds the registration (salted SHA-256 of the password,
 * phone, user type); <uid>.certs holds "status <CertStatus>" and one line per issued certificate:
 * "cert <cid> <sign|enc> <issued|revoked> <notAfter, epoch seconds> <Base64 DER certificate>
 * <Base64 PKCS#8 key> <alias>". The server keeps an escrow copy of both device keys it
 * certifies, so SMF_CertUpdate/Install/Recover restore key pairs and certificates on a wiped
 * device. A certificate replaced by a delay or renewal is revoked.
 *
 * Which user: the certificate calls act on the record of the device owner (the session's
 * userId), which must be registered (else SMF_USER_UNFIND); signing in proves a registered
 * account, which need not be the owner. */
#define _GNU_SOURCE
#include "smf_stub.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <openssl/bn.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/x509v3.h>

#define J(name) Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1##name
#define SESSION(s, ctx) \
    smf_session *s = session_get(env, ctx); \
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx")

#define DAY 86400LL
#define VALID_DAYS 365
#define SRV_MAX 64 /* certificates the server keeps per user */

static pthread_mutex_t g_srv = PTHREAD_MUTEX_INITIALIZER;

typedef struct {
    char cid[80];
    int  sign;          /* 1 signing, 0 encryption */
    int  revoked;
    long long notAfter; /* seconds since the epoch */
    char alias[256];
    char *cert, *key;   /* Base64 DER certificate, Base64 PKCS#8 escrowed key */
} srv_cert;

typedef struct {
    int status; /* CertStatus */
    int n;
    srv_cert c[SRV_MAX];
} srv_rec;

/* ---------------------------------------------------------------- small helpers */

static int uid_ok(const char *u)
{
    return u && *u && *u != '.' && !strchr(u, '/') && strlen(u) < 200;
}

static void srv_path(const char *certDir, const char *uid, const char *ext, char *out, size_t n)
{
    snprintf(out, n, "%s/.server/%s.%s", certDir, uid, ext);
}

/* replaces line breaks and (with spaces) blanks, so the text fits one field of a line */
static void one_line(char *s, int spaces)
{
    for (; s && *s; s++)
        if (*s == '\n' || *s == '\r' || (spaces && *s == ' ')) *s = '_';
}

static void json_str(FILE *f, const char *s)
{
    fputc('"', f);
    for (; s && *s; s++) {
        if (*s == '"' || *s == '\\') fputc('\\', f);
        fputc((unsigned char)*s < 0x20 ? ' ' : *s, f);
    }
    fputc('"', f);
}

static int pin_ok(const char *pin)
{
    return pin && strlen(pin) >= 6;
}

/* writes a file through a temporary one */
static int write_atomic(const char *path, const char *data, size_t n)
{
    char tmp[SMF_PATH + 400];
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    if (file_write(tmp, data, n) != 0) return -1;
    return rename(tmp, path);
}

/* ---------------------------------------------------------------- accounts */

static void pwd_hash(const char *salt, const char *pwd, char out[65])
{
    unsigned char md[32];
    unsigned int mn = 0;
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    EVP_DigestInit_ex(c, EVP_sha256(), NULL);
    EVP_DigestUpdate(c, salt, strlen(salt));
    EVP_DigestUpdate(c, pwd, strlen(pwd));
    EVP_DigestFinal_ex(c, md, &mn);
    EVP_MD_CTX_free(c);
    char *h = hex_enc(md, mn);
    snprintf(out, 65, "%s", h);
    free(h);
}

/* the value of the line "name=value" in text; 0 when found */
static int field(const char *text, const char *name, char *out, size_t n)
{
    size_t l = strlen(name);
    for (const char *p = text; p && *p; p = strchr(p, '\n') ? strchr(p, '\n') + 1 : NULL) {
        if (!strncmp(p, name, l) && p[l] == '=') {
            const char *e = strchr(p, '\n');
            size_t m = e ? (size_t)(e - p - l - 1) : strlen(p + l + 1);
            snprintf(out, n, "%.*s", (int)m, p + l + 1);
            return 0;
        }
    }
    return -1;
}

/* a registered account: 0, SMF_USER_UNFIND, or SMF_USER_OR_PASS_ERROR (pwd NULL: not checked) */
static int user_check(const char *certDir, const char *uid, const char *pwd)
{
    char p[SMF_PATH + 300], salt[64], hash[80], h2[65];
    unsigned char *d;
    size_t n;
    if (!uid_ok(uid)) return fail(SMF_USER_UNFIND, "no such user: '%s'", uid ? uid : "");
    srv_path(certDir, uid, "user", p, sizeof p);
    if (file_read(p, &d, &n) != 0) return fail(SMF_USER_UNFIND, "user %s is not registered", uid);
    int ok = !field((char *)d, "salt", salt, sizeof salt) && !field((char *)d, "hash", hash, sizeof hash);
    free(d);
    if (!ok || strlen(hash) != 64) return fail(SMF_USER_UNFIND, "the record of user %s is damaged", uid);
    if (!pwd) return 0;
    pwd_hash(salt, pwd, h2);
    if (CRYPTO_memcmp(h2, hash, 64) != 0) return fail(SMF_USER_OR_PASS_ERROR, "wrong password for user %s", uid);
    return 0;
}

/* ---------------------------------------------------------------- the server's record */

static void rec_free(srv_rec *r)
{
    if (!r) return;
    for (int i = 0; i < r->n; i++) {
        free(r->c[i].cert);
        free(r->c[i].key);
    }
    free(r);
}

/* the record of uid, NULL when uid is not registered */
static srv_rec *rec_load(const char *certDir, const char *uid)
{
    char p[SMF_PATH + 300];
    struct stat st;
    if (!uid_ok(uid)) return NULL;
    srv_path(certDir, uid, "user", p, sizeof p);
    if (stat(p, &st) != 0) return NULL;
    srv_rec *r = calloc(1, sizeof *r);
    r->status = CertStatus_CERT_ST_TOBE_ISSUE;
    unsigned char *d;
    size_t n;
    srv_path(certDir, uid, "certs", p, sizeof p);
    if (file_read(p, &d, &n) != 0) return r;
    char *save = NULL;
    for (char *l = strtok_r((char *)d, "\n", &save); l; l = strtok_r(NULL, "\n", &save)) {
        if (!strncmp(l, "status ", 7)) {
            r->status = atoi(l + 7);
            continue;
        }
        if (strncmp(l, "cert ", 5) != 0 || r->n >= SRV_MAX) continue;
        char *f[7], *q = l + 5;
        int k;
        for (k = 0; k < 6 && q; k++) {
            f[k] = q;
            if ((q = strchr(q, ' ')) != NULL) *q++ = 0;
        }
        if (k < 6 || !q) continue;
        f[6] = q;
        srv_cert *c = &r->c[r->n++];
        snprintf(c->cid, sizeof c->cid, "%s", f[0]);
        c->sign = !strcmp(f[1], "sign");
        c->revoked = !strcmp(f[2], "revoked");
        c->notAfter = atoll(f[3]);
        c->cert = strdup(f[4]);
        c->key = strdup(f[5]);
        snprintf(c->alias, sizeof c->alias, "%s", f[6]);
    }
    free(d);
    return r;
}

static int rec_save(const char *certDir, const char *uid, const srv_rec *r)
{
    char p[SMF_PATH + 300], *buf = NULL;
    size_t n = 0;
    FILE *m = open_memstream(&buf, &n);
    fprintf(m, "status %d\n", r->status);
    for (int i = 0; i < r->n; i++) {
        const srv_cert *c = &r->c[i];
        fprintf(m, "cert %s %s %s %lld %s %s %s\n", c->cid, c->sign ? "sign" : "enc",
                c->revoked ? "revoked" : "issued", c->notAfter, c->cert, c->key, c->alias);
    }
    fclose(m);
    srv_path(certDir, uid, "certs", p, sizeof p);
    int rc = write_atomic(p, buf, n);
    free(buf);
    return rc;
}

static srv_cert *rec_find(srv_rec *r, const char *cid)
{
    for (int i = 0; i < r->n; i++)
        if (!strcasecmp(r->c[i].cid, cid)) return &r->c[i];
    return NULL;
}

/* the current (issued, unrevoked) certificate of that kind */
static srv_cert *rec_current(srv_rec *r, int sign)
{
    for (int i = r->n - 1; i >= 0; i--)
        if (r->c[i].sign == sign && !r->c[i].revoked) return &r->c[i];
    return NULL;
}

/* ---------------------------------------------------------------- the CA */

static int add_ext(X509 *c, X509 *issuer, int nid, const char *value)
{
    X509V3_CTX v;
    X509V3_set_ctx_nodb(&v);
    X509V3_set_ctx(&v, issuer, c, NULL, NULL, 0);
    X509_EXTENSION *e = X509V3_EXT_conf_nid(NULL, &v, nid, value);
    int ok = e && X509_add_ext(c, e, -1);
    X509_EXTENSION_free(e);
    return ok;
}

/* a certificate shell: version 3, random 128-bit serial, subject CN=cn, validity, public key */
static X509 *cert_new(EVP_PKEY *k, const char *cn, long long notAfter)
{
    unsigned char b[16];
    X509 *c = X509_new();
    RAND_bytes(b, sizeof b);
    b[0] = (unsigned char)((b[0] & 0x7f) | 0x40);
    BIGNUM *bn = BN_bin2bn(b, sizeof b, NULL);
    BN_to_ASN1_INTEGER(bn, X509_get_serialNumber(c));
    BN_free(bn);
    X509_set_version(c, 2);
    X509_NAME_add_entry_by_txt(X509_get_subject_name(c), "CN", MBSTRING_UTF8,
                               (const unsigned char *)cn, -1, -1, 0);
    ASN1_TIME_set(X509_getm_notBefore(c), time(NULL) - 60);
    ASN1_TIME_set(X509_getm_notAfter(c), (time_t)notAfter);
    X509_set_pubkey(c, k);
    return c;
}

/* the CA's key and certificate under certDir, made on first use; 0 or -1 */
static int ca_get(const char *certDir, EVP_PKEY **key, X509 **crt)
{
    char kp[SMF_PATH + 20], cp[SMF_PATH + 20];
    unsigned char *d;
    size_t n;
    snprintf(kp, sizeof kp, "%s/ca.key", certDir);
    snprintf(cp, sizeof cp, "%s/ca.crt", certDir);
    *key = NULL;
    *crt = NULL;
    if (file_read(kp, &d, &n) == 0) {
        *key = pem_key(d, n);
        free(d);
    }
    if (file_read(cp, &d, &n) == 0) {
        *crt = cert_from_text((char *)d, n);
        free(d);
    }
    if (*key && *crt) return 0;
    EVP_PKEY_free(*key);
    X509_free(*crt);
    *crt = NULL;
    if (!(*key = EVP_RSA_gen(2048))) return -1;
    X509 *c = cert_new(*key, "SMF stand-in CA", time(NULL) + 10 * 365 * DAY);
    X509_set_issuer_name(c, X509_get_subject_name(c));
    int ok = add_ext(c, c, NID_basic_constraints, "critical,CA:TRUE")
             && add_ext(c, c, NID_key_usage, "critical,keyCertSign,cRLSign")
             && add_ext(c, c, NID_subject_key_identifier, "hash")
             && X509_sign(c, *key, EVP_sha256()) > 0;
    ok = ok && pem_save(kp, *key, NULL) == 0 && pem_save(cp, NULL, c) == 0;
    if (!ok) {
        X509_free(c);
        EVP_PKEY_free(*key);
        *key = NULL;
        return -1;
    }
    *crt = c;
    return 0;
}

/* the CA's certificate for k: subject CN=cn, key usage of a signing or encryption key */
static X509 *ca_issue(const char *certDir, EVP_PKEY *k, const char *cn, int sign, long long notAfter)
{
    EVP_PKEY *ck;
    X509 *cc;
    if (ca_get(certDir, &ck, &cc) != 0) return NULL;
    X509 *c = cert_new(k, cn, notAfter);
    X509_set_issuer_name(c, X509_get_subject_name(cc));
    int ok = add_ext(c, cc, NID_basic_constraints, "CA:FALSE")
             && add_ext(c, cc, NID_key_usage, sign ? "critical,digitalSignature,nonRepudiation"
                                                    : "critical,keyEncipherment,dataEncipherment")
             && add_ext(c, cc, NID_subject_key_identifier, "hash")
             && add_ext(c, cc, NID_authority_key_identifier, "keyid:always")
             && X509_sign(c, ck, EVP_sha256()) > 0;
    EVP_PKEY_free(ck);
    X509_free(cc);
    if (!ok) {
        X509_free(c);
        return NULL;
    }
    return c;
}

/* ---------------------------------------------------------------- issuing and installing */

static char *key_b64(EVP_PKEY *k)
{
    PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8(k);
    unsigned char *der = NULL;
    int n = p8 ? i2d_PKCS8_PRIV_KEY_INFO(p8, &der) : -1;
    char *r = n > 0 ? b64_enc(der, (size_t)n) : NULL;
    OPENSSL_free(der);
    PKCS8_PRIV_KEY_INFO_free(p8);
    return r;
}

static EVP_PKEY *key_from_b64(const char *s)
{
    size_t n;
    unsigned char *der = b64_dec(s, strlen(s), &n);
    EVP_PKEY *k = der ? pem_key(der, n) : NULL;
    free(der);
    return k;
}

/* the CA certifies k for the device owner; the certificate goes into the record (the current one
 * of that kind is revoked as replaced) and, with its key, onto the device */
static int issue(const smf_session *s, srv_rec *r, EVP_PKEY *k, int sign, long long notAfter)
{
    if (r->n >= SRV_MAX)
        return fail(SMF_USER_CERT_MAXIMUM, "the server keeps at most %d certificates per user", SRV_MAX);
    X509 *c = ca_issue(s->certDir, k, s->userId, sign, notAfter);
    if (!c) return fail_ossl(SMF_CA_SERVICE_ERROR, "the CA could not issue the certificate");
    srv_cert *cur = rec_current(r, sign);
    if (cur) cur->revoked = 1;
    srv_cert *e = &r->c[r->n++];
    memset(e, 0, sizeof *e);
    char *cid = cert_cid(c);
    snprintf(e->cid, sizeof e->cid, "%s", cid);
    free(cid);
    e->sign = sign;
    e->notAfter = notAfter;
    e->cert = cert_b64(c);
    e->key = key_b64(k);
    int rc = 0;
    if (dev_save_key(s, sign, k) != 0 || dev_save_cert(s, sign, c) != 0)
        rc = fail(ERROR_PARAM, "cannot write the certificate into %s", s->devDir);
    X509_free(c);
    return rc;
}

/* puts the server's copy of a certificate and its key onto the device */
static int install(const smf_session *s, const srv_cert *e)
{
    X509 *c = cert_from_text(e->cert, strlen(e->cert));
    EVP_PKEY *k = key_from_b64(e->key);
    int rc = 0;
    if (!c || !k) rc = fail(ERROR_CDS_INNER_ERROR, "the server's copy of certificate %s is damaged", e->cid);
    else if (dev_save_key(s, e->sign, k) != 0 || dev_save_cert(s, e->sign, c) != 0)
        rc = fail(ERROR_PARAM, "cannot write the certificate into %s", s->devDir);
    X509_free(c);
    EVP_PKEY_free(k);
    return rc;
}

/* a revoked certificate leaves the device with its key */
static void drop_from_device(const smf_session *s, const srv_cert *e)
{
    X509 *c = dev_cert(s, e->sign);
    if (!c) return;
    char *cid = cert_cid(c);
    if (!strcasecmp(cid, e->cid)) {
        dev_save_cert(s, e->sign, NULL);
        dev_save_key(s, e->sign, NULL);
    }
    free(cid);
    X509_free(c);
}

/* ---------------------------------------------------------------- the online steps */

typedef struct {
    const char *a, *b, *c;
    char *out; /* malloc'd text for the caller */
} op_arg;

typedef int (*op_fn)(const smf_session *s, srv_rec *r, op_arg *a);

/* runs a step on the owner's record (signed in), then stores the record */
static int run_op(const smf_session *s, op_fn fn, op_arg *a)
{
    if (!s->authed) return fail(ERROR_USER_NOT_LOGIN, "not signed in: SMF_DoAuth or SMF_CertFastMgr first");
    pthread_mutex_lock(&g_srv);
    int rc;
    srv_rec *r = rec_load(s->certDir, s->userId);
    if (!r) {
        rc = fail(SMF_USER_UNFIND, "the device's user %s is not registered on the server", s->userId);
    } else {
        rc = fn(s, r, a);
        if (rec_save(s->certDir, s->userId, r) != 0 && rc == 0)
            rc = fail(ERROR_PARAM, "cannot write the server record under %s", s->certDir);
        rec_free(r);
    }
    pthread_mutex_unlock(&g_srv);
    return rc;
}

static int issued_or(const srv_rec *r, int code, const char *step)
{
    if (r->status == CertStatus_CERT_ST_ISSUED) return 0;
    return fail(code, "the server's status %d does not allow %s", r->status, step);
}

static int op_enroll(const smf_session *s, srv_rec *r, op_arg *a)
{
    if (!pin_ok(a->a)) return fail(ERROR_PIN_LEN, "the PIN is shorter than 6");
    if (r->status == CertStatus_CERT_ST_ISSUED)
        return fail(SERVER_STATE_ERROR_TO_ISSUER, "certificates are already issued to %s", s->userId);
    EVP_PKEY *ks = EVP_RSA_gen(2048), *ke = EVP_RSA_gen(2048);
    long long end = (long long)time(NULL) + VALID_DAYS * DAY;
    int rc;
    if (!ks || !ke) rc = fail_ossl(ERROR_GEN_RSA_KEYPAIR, "cannot make the RSA key pairs");
    else if (!(rc = dev_set_pin(s, a->a)) && !(rc = issue(s, r, ks, 1, end)) && !(rc = issue(s, r, ke, 0, end)))
        r->status = CertStatus_CERT_ST_ISSUED;
    EVP_PKEY_free(ks);
    EVP_PKEY_free(ke);
    return rc;
}

/* new certificates for the same keys, each ending VALID_DAYS after the one it replaces */
static int op_delay(const smf_session *s, srv_rec *r, op_arg *a)
{
    int rc = issued_or(r, SERVER_STATE_ERROR_TO_POSTPONE, "a delay");
    for (int sign = 1; sign >= 0 && !rc; sign--) {
        srv_cert *cur = rec_current(r, sign);
        if (!cur) continue;
        EVP_PKEY *k = key_from_b64(cur->key);
        rc = k ? issue(s, r, k, sign, cur->notAfter + VALID_DAYS * DAY)
               : fail(ERROR_CDS_INNER_ERROR, "the server's copy of key %s is damaged", cur->cid);
        EVP_PKEY_free(k);
    }
    return rc;
}

static int op_renew(const smf_session *s, srv_rec *r, op_arg *a)
{
    int rc = issued_or(r, SERVER_STATE_ERROR_TO_RENEW, "a renewal");
    for (int sign = 1; sign >= 0 && !rc; sign--) {
        EVP_PKEY *k = EVP_RSA_gen(2048);
        rc = k ? issue(s, r, k, sign, (long long)time(NULL) + VALID_DAYS * DAY)
               : fail_ossl(ERROR_GEN_RSA_KEYPAIR, "cannot make an RSA key pair");
        EVP_PKEY_free(k);
    }
    return rc;
}

static int op_install(const smf_session *s, srv_rec *r, op_arg *a)
{
    int rc = issued_or(r, SERVER_STATE_ERROR_TO_INSTALL, "an installation");
    for (int sign = 1; sign >= 0 && !rc; sign--) {
        srv_cert *cur = rec_current(r, sign);
        if (cur) rc = install(s, cur);
    }
    return rc;
}

/* a: PIN, b: serial of the encryption certificate, c: of the signing one (either may be empty) */
static int op_recover(const smf_session *s, srv_rec *r, op_arg *a)
{
    const char *sn[2] = { a->b, a->c };
    srv_cert *e[2] = { NULL, NULL };
    if (!pin_ok(a->a)) return fail(ERROR_PIN_LEN, "the PIN is shorter than 6");
    if ((!sn[0] || !*sn[0]) && (!sn[1] || !*sn[1])) return fail(ERROR_PARAM_CID, "no serial number given");
    for (int sign = 0; sign < 2; sign++) {
        if (!sn[sign] || !*sn[sign]) continue;
        if (!(e[sign] = rec_find(r, sn[sign])))
            return fail(SMF_COULDNOT_FIND_CERT, "no certificate %s on the server", sn[sign]);
        if (e[sign]->sign != sign)
            return fail(SMF_USER_CERTTYPE_ERROR, "certificate %s is not a%s certificate", sn[sign],
                        sign ? " signing" : "n encryption");
        if (e[sign]->revoked) return fail(SMF_CERT_STATUS_ERROR, "certificate %s is revoked", sn[sign]);
    }
    int rc = 0;
    for (int sign = 0; sign < 2 && !rc; sign++)
        if (e[sign]) rc = install(s, e[sign]);
    return rc ? rc : dev_set_pin(s, a->a);
}

static int op_revoke(const smf_session *s, srv_rec *r, op_arg *a)
{
    int rc = issued_or(r, SERVER_STATE_ERROR_TO_REVOKE, "a revocation");
    for (int i = 0; i < r->n && !rc; i++) {
        if (r->c[i].revoked) continue;
        r->c[i].revoked = 1;
        drop_from_device(s, &r->c[i]);
    }
    if (!rc) r->status = CertStatus_CERT_ST_CERT_REVOKED;
    return rc;
}

static int revoke_one(const smf_session *s, srv_rec *r, const char *cid)
{
    srv_cert *e = rec_find(r, cid);
    if (!e) return fail(SMF_COULDNOT_FIND_CERT, "no certificate %s on the server", cid);
    if (e->revoked) return fail(SERVER_STATE_ERROR_TO_REVOKE, "certificate %s is already revoked", cid);
    e->revoked = 1;
    drop_from_device(s, e);
    if (!rec_current(r, 1) && !rec_current(r, 0)) r->status = CertStatus_CERT_ST_CERT_REVOKED;
    return 0;
}

static int op_revoke_cid(const smf_session *s, srv_rec *r, op_arg *a)
{
    if (!a->a || !*a->a) return fail(ERROR_PARAM_CID, "no CID given");
    return revoke_one(s, r, a->a);
}

/* a: "cid;cid..."; out: one outcome per CID as JSON, [{"cid":"..","code":0}, ...]; the code is
 * the first failure */
static int op_revoke_cids(const smf_session *s, srv_rec *r, op_arg *a)
{
    char *list = strdup(a->a ? a->a : ""), *save = NULL;
    size_t n = 0;
    FILE *m = open_memstream(&a->out, &n);
    int rc = 0, count = 0;
    fputc('[', m);
    for (char *t = strtok_r(list, "; ", &save); t; t = strtok_r(NULL, "; ", &save)) {
        int one = revoke_one(s, r, t);
        if (!rc) rc = one;
        fprintf(m, "%s{\"cid\":", count++ ? "," : "");
        json_str(m, t);
        fprintf(m, ",\"code\":%d}", one);
    }
    fputc(']', m);
    fclose(m);
    free(list);
    if (!count) rc = fail(ERROR_PARAM_CID, "no CID given");
    else if (rc) fail(rc, "not every certificate was revoked: %s", a->out);
    return rc;
}

static int op_alias(const smf_session *s, srv_rec *r, op_arg *a)
{
    if (!a->a || !*a->a) return fail(ERROR_PARAM_CID, "no CID given");
    if (!a->b) return fail(ERROR_PARAM_NULL, "no alias given");
    srv_cert *e = rec_find(r, a->a);
    if (!e) return fail(SMF_COULDNOT_FIND_CERT, "no certificate %s on the server", a->a);
    snprintf(e->alias, sizeof e->alias, "%s", a->b);
    one_line(e->alias, 0);
    return 0;
}

/* out: [{"cid":..,"alias":..,"type":"sign|enc","status":"issued|revoked","notAfter":"..."}] */
static int op_query(const smf_session *s, srv_rec *r, op_arg *a)
{
    size_t n = 0;
    FILE *m = open_memstream(&a->out, &n);
    fputc('[', m);
    for (int i = 0; i < r->n; i++) {
        const srv_cert *e = &r->c[i];
        char when[32] = "";
        struct tm tm;
        time_t t = (time_t)e->notAfter;
        if (gmtime_r(&t, &tm)) strftime(when, sizeof when, "%Y-%m-%d %H:%M:%S", &tm);
        fprintf(m, "%s{\"cid\":", i ? "," : "");
        json_str(m, e->cid);
        fputs(",\"alias\":", m);
        json_str(m, e->alias);
        fprintf(m, ",\"type\":\"%s\",\"status\":\"%s\",\"notAfter\":\"%s\"}", e->sign ? "sign" : "enc",
                e->revoked ? "revoked" : "issued", when);
    }
    fputc(']', m);
    fclose(m);
    return 0;
}

static int op_pin_reset(const smf_session *s, srv_rec *r, op_arg *a)
{
    if (!pin_ok(a->a)) return fail(ERROR_PIN_LEN, "the new PIN is shorter than 6");
    int rc = issued_or(r, SERVER_STATE_ERROR_TO_UNBLOCK, "an unlock");
    return rc ? rc : dev_set_pin(s, a->a);
}

/* ---------------------------------------------------------------- shared with the other parts */

int srv_status(const smf_session *s, int *status)
{
    pthread_mutex_lock(&g_srv);
    srv_rec *r = rec_load(s->certDir, s->userId);
    *status = r ? r->status : CertStatus_CERT_ST_NOT_REGISTERED;
    rec_free(r);
    pthread_mutex_unlock(&g_srv);
    return 0;
}

/* looks the certificate up in the record of its subject's CN, then in the session owner's */
int srv_cert_check(const smf_session *s, X509 *cert)
{
    const char *dir = s ? s->certDir : g_cfg.certDir;
    char cn[256] = "";
    X509_NAME_get_text_by_NID(X509_get_subject_name(cert), NID_commonName, cn, sizeof cn);
    char *cid = cert_cid(cert), *der = cert_b64(cert);
    int found = 0, revoked = 0;
    pthread_mutex_lock(&g_srv);
    for (int i = 0; i < 2 && !found; i++) {
        srv_rec *r = rec_load(dir, i ? (s ? s->userId : "") : cn);
        srv_cert *e = r ? rec_find(r, cid) : NULL;
        if (e && e->cert && !strcmp(e->cert, der)) found = 1, revoked = e->revoked;
        rec_free(r);
    }
    pthread_mutex_unlock(&g_srv);
    int rc = !found ? fail(SMF_COULDNOT_FIND_CERT, "the server did not issue certificate %s", cid)
             : revoked ? fail(SMF_CERT_STATUS_ERROR, "the server revoked certificate %s", cid) : 0;
    free(cid);
    free(der);
    return rc;
}

/* ---------------------------------------------------------------- registration and sign-in */

JNIEXPORT jint JNICALL J(RegisterUser)(JNIEnv *env, jobject self, jstring url, jstring uid, jstring pwd,
                                      jstring phone, jstring userType)
{
    char *u = js_str(env, url), *id = js_str(env, uid), *pw = js_str(env, pwd);
    char *ph = js_str(env, phone), *ty = js_str(env, userType), p[SMF_PATH + 300];
    struct stat st;
    int rc = 0;
    if (!u || !*u) rc = fail(ERROR_URL_PARAM, "the certificate server url is empty");
    else if (!id || !*id) rc = fail(ERROR_PARAM_NULL, "no user id");
    else if (!uid_ok(id)) rc = fail(ERROR_PARAM, "the user id '%s' cannot be used", id);
    else if (!pw || !*pw) rc = fail(ERROR_PARAM_NULL, "no password");
    else if (!*g_cfg.certDir) rc = fail(ERROR_PARAM, "no certDir configured (SMF_ConfigInit)");
    if (rc) goto done;
    pthread_mutex_lock(&g_srv);
    mkdir(g_cfg.certDir, 0700);
    snprintf(p, sizeof p, "%s/.server", g_cfg.certDir);
    mkdir(p, 0700);
    srv_path(g_cfg.certDir, id, "user", p, sizeof p);
    if (stat(p, &st) == 0) {
        rc = fail(ERROR_REQ_SERVER_RETURN, "user %s is already registered", id);
    } else {
        unsigned char salt[16];
        char hash[65], *text = NULL;
        RAND_bytes(salt, sizeof salt);
        char *sh = hex_enc(salt, sizeof salt);
        pwd_hash(sh, pw, hash);
        one_line(ph, 0);
        one_line(ty, 0);
        int n = asprintf(&text, "salt=%s\nhash=%s\nphone=%s\ntype=%s\n", sh, hash, ph ? ph : "", ty ? ty : "");
        if (n < 0 || write_atomic(p, text, (size_t)n) != 0)
            rc = fail(ERROR_PARAM, "cannot write the server record %s", p);
        free(sh);
        free(text);
    }
    pthread_mutex_unlock(&g_srv);
done:
    free(u);
    free(id);
    free(pw);
    free(ph);
    free(ty);
    return rc;
}

/* makes the one-time code and hands it out as the auth response (the stand-in's SMS channel);
 * a new sign-in starts, so the session is signed out until SMF_DoAuth(Ex) */
static jint init_auth(JNIEnv *env, jbyteArray ctx, int type, char *param, char *name, jobject out)
{
    smf_session *s = session_get(env, ctx);
    unsigned char r[4];
    int rc = 0;
    if (!s) rc = fail(ERROR_SMF_UNINIT, "no session for this ctx");
    else if (!*s->url) rc = fail(ERROR_URL_PARAM, "the session has no certificate server");
    else if (type < AuthType_SM || type > AuthType_PWD_THIRD) rc = fail(ERROR_PARAM, "unknown auth type %d", type);
    else if (type <= AuthType_SM_THIRD_2 && (!param || !*param))
        rc = fail(ERROR_PARAM_NULL, "no phone number to send the code to");
    else if (RAND_bytes(r, sizeof r) != 1) rc = fail_ossl(ERROR_GENRANDOM, "cannot make the code");
    if (!rc) {
        unsigned v = ((unsigned)r[0] << 24 | (unsigned)r[1] << 16 | (unsigned)r[2] << 8 | r[3]) % 1000000u;
        snprintf(s->authCode, sizeof s->authCode, "%06u", v);
        snprintf(s->authUser, sizeof s->authUser, "%s", name ? name : "");
        s->authType = type;
        s->authed = 0;
        out_str(env, out, s->authCode);
    }
    free(param);
    free(name);
    return rc;
}

JNIEXPORT jint JNICALL J(InitAuth)(JNIEnv *env, jobject self, jbyteArray ctx, jint type, jbyteArray param,
                                  jobject out)
{
    return init_auth(env, ctx, type, jb_str(env, param), NULL, out);
}

JNIEXPORT jint JNICALL J(InitAuth_1Ex)(JNIEnv *env, jobject self, jbyteArray ctx, jint type, jbyteArray param,
                                      jbyteArray name, jbyteArray idNo, jbyteArray ext, jobject out)
{
    return init_auth(env, ctx, type, jb_str(env, param), jb_str(env, name), out);
}

/* checks the pending code and the account (its password for the password types) */
static jint do_auth(JNIEnv *env, jbyteArray ctx, jbyteArray user, jbyteArray pass, jbyteArray code)
{
    SESSION(s, ctx);
    char *u = jb_str(env, user), *p = jb_str(env, pass), *c = jb_str(env, code);
    const char *who = u && *u ? u : s->authUser;
    int rc = 0;
    if (!s->authCode[0]) rc = fail(SMF_PIC_CODE_EXPIRED, "no code pending: SMF_InitAuth first");
    else if (!c || strcmp(c, s->authCode) != 0) rc = fail(SMF_USER_AUTHCODE_ERROR, "wrong code");
    else if (*s->authUser && strcmp(who, s->authUser) != 0)
        rc = fail(SMF_USER_AUTHCODE_ERROR, "the code was sent for user %s", s->authUser);
    else if (s->authType == AuthType_PWD || s->authType == AuthType_PWD_THIRD)
        rc = user_check(s->certDir, who, p ? p : "");
    else rc = user_check(s->certDir, who, NULL);
    if (!rc) {
        if (who != s->authUser) snprintf(s->authUser, sizeof s->authUser, "%s", who);
        s->authCode[0] = 0;
        s->authed = 1;
    }
    free(u);
    free(p);
    free(c);
    return rc;
}

JNIEXPORT jint JNICALL J(DoAuth)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray user, jbyteArray pass,
                                jbyteArray code)
{
    return do_auth(env, ctx, user, pass, code);
}

/* OnlineCertMgrApi.doAuth sends the plain password whether digest is true or not, so the
 * password is always checked as plain text and the flag is not used. */
JNIEXPORT jint JNICALL J(DoAuthEx)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray user, jbyteArray pass,
                                  jbyteArray code, jboolean digest)
{
    return do_auth(env, ctx, user, pass, code);
}

JNIEXPORT jint JNICALL J(ClearAuthToken)(JNIEnv *env, jobject self, jbyteArray ctx)
{
    SESSION(s, ctx);
    s->authed = 0;
    s->authCode[0] = 0;
    s->authUser[0] = 0;
    s->authType = 0;
    return 0;
}

/* {"user":..,"authType":n,"signedIn":bool,"codePending":bool} */
JNIEXPORT jint JNICALL J(GetExtraAuthData)(JNIEnv *env, jobject self, jbyteArray ctx, jobject out)
{
    SESSION(s, ctx);
    char *buf = NULL;
    size_t n = 0;
    FILE *m = open_memstream(&buf, &n);
    fputs("{\"user\":", m);
    json_str(m, s->authUser);
    fprintf(m, ",\"authType\":%d,\"signedIn\":%s,\"codePending\":%s}", s->authType,
            s->authed ? "true" : "false", s->authCode[0] ? "true" : "false");
    fclose(m);
    out_str(env, out, buf);
    free(buf);
    return 0;
}

/* ---------------------------------------------------------------- the online calls */

JNIEXPORT jint JNICALL J(CertFastMgr)(JNIEnv *env, jobject self, jbyteArray ctx, jint cmd, jint type,
                                     jbyteArray uid, jbyteArray pwd, jbyteArray ext, jbyteArray pin)
{
    SESSION(s, ctx);
    char *u = jb_str(env, uid), *p = jb_str(env, pwd), *pn = jb_str(env, pin);
    op_arg a = { pn, NULL, NULL, NULL };
    int rc = 0;
    if (!*s->url) rc = fail(ERROR_URL_PARAM, "the session has no certificate server");
    else if (type != AuthType_PWD && type != AuthType_PWD_THIRD)
        rc = fail(ERROR_PARAM, "the simple mode signs in with a password, not auth type %d", type);
    else if (cmd < CertMgrCmdType_INIT_AUTH || cmd > CertMgrCmdType_UNLOCK_CERT)
        rc = fail(ERROR_PARAM, "unknown command %d", cmd);
    else if (!(rc = user_check(s->certDir, u, p ? p : ""))) {
        snprintf(s->authUser, sizeof s->authUser, "%s", u);
        s->authType = type;
        s->authCode[0] = 0;
        s->authed = 1;
        if (cmd == CertMgrCmdType_ENROLL_CERT) rc = run_op(s, op_enroll, &a);
        else if (cmd == CertMgrCmdType_DELAY_CERT) rc = run_op(s, op_delay, &a);
        else if (cmd == CertMgrCmdType_REVOKE_CERT) rc = run_op(s, op_revoke, &a);
        else if (cmd == CertMgrCmdType_UNLOCK_CERT) rc = run_op(s, op_pin_reset, &a);
    }
    free(u);
    free(p);
    free(pn);
    return rc;
}

static jint run_plain(JNIEnv *env, jbyteArray ctx, op_fn fn)
{
    SESSION(s, ctx);
    op_arg a = { NULL, NULL, NULL, NULL };
    return run_op(s, fn, &a);
}

JNIEXPORT jint JNICALL J(CertEnroll)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray pin)
{
    SESSION(s, ctx);
    char *p = jb_str(env, pin);
    op_arg a = { p, NULL, NULL, NULL };
    int rc = run_op(s, op_enroll, &a);
    free(p);
    return rc;
}

JNIEXPORT jint JNICALL J(CertDelay)(JNIEnv *env, jobject self, jbyteArray ctx)
{
    return run_plain(env, ctx, op_delay);
}

JNIEXPORT jint JNICALL J(CertRenew)(JNIEnv *env, jobject self, jbyteArray ctx)
{
    return run_plain(env, ctx, op_renew);
}

JNIEXPORT jint JNICALL J(CertUpdate)(JNIEnv *env, jobject self, jbyteArray ctx)
{
    return run_plain(env, ctx, op_install);
}

JNIEXPORT jint JNICALL J(CertInstall)(JNIEnv *env, jobject self, jbyteArray ctx)
{
    return run_plain(env, ctx, op_install);
}

JNIEXPORT jint JNICALL J(CertRevoke)(JNIEnv *env, jobject self, jbyteArray ctx)
{
    return run_plain(env, ctx, op_revoke);
}

JNIEXPORT jint JNICALL J(CertRecover)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray pin,
                                     jbyteArray encSn, jbyteArray signSn)
{
    SESSION(s, ctx);
    char *p = jb_str(env, pin), *e = jb_str(env, encSn), *g = jb_str(env, signSn);
    op_arg a = { p, e, g, NULL };
    int rc = run_op(s, op_recover, &a);
    free(p);
    free(e);
    free(g);
    return rc;
}

JNIEXPORT jint JNICALL J(CertRevokeByCid)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray cid)
{
    SESSION(s, ctx);
    char *c = jb_str(env, cid);
    op_arg a = { c, NULL, NULL, NULL };
    int rc = run_op(s, op_revoke_cid, &a);
    free(c);
    return rc;
}

JNIEXPORT jint JNICALL J(CertRevokeByCids)(JNIEnv *env, jobject self, jbyteArray ctx, jstring cids, jobject out)
{
    SESSION(s, ctx);
    char *c = js_str(env, cids);
    op_arg a = { c, NULL, NULL, NULL };
    int rc = run_op(s, op_revoke_cids, &a);
    if (a.out) out_str(env, out, a.out);
    free(a.out);
    free(c);
    return rc;
}

JNIEXPORT jint JNICALL J(CertAliasUpdate)(JNIEnv *env, jobject self, jbyteArray ctx, jstring cid, jstring alias)
{
    SESSION(s, ctx);
    char *c = js_str(env, cid), *al = js_str(env, alias);
    op_arg a = { c, al, NULL, NULL };
    int rc = run_op(s, op_alias, &a);
    free(c);
    free(al);
    return rc;
}

JNIEXPORT jint JNICALL J(CertQueryAllEndpoint)(JNIEnv *env, jobject self, jbyteArray ctx, jobject out)
{
    SESSION(s, ctx);
    op_arg a = { NULL, NULL, NULL, NULL };
    int rc = run_op(s, op_query, &a);
    if (!rc) out_str(env, out, a.out);
    free(a.out);
    return rc;
}

JNIEXPORT jint JNICALL J(PinReset)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray pin)
{
    SESSION(s, ctx);
    char *p = jb_str(env, pin);
    op_arg a = { p, NULL, NULL, NULL };
    int rc = run_op(s, op_pin_reset, &a);
    free(p);
    return rc;
}
