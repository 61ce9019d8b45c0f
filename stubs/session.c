/* Stand-in for the native library smfapi_jni, written for this project on OpenSSL 3.
 * Sessions and settings, the device PIN, the offline certificate life cycle and the local
 * certificate state: SMF_InitUserPolicy, SMF_SetOption, SMF_GetInfo, SMF_SetProxyParam,
 * SMF_OffInitByFindCert, SMF_VerifyPin, SMF_ChangePin, SMF_PinResetOffline, SMF_ResetAll,
 * SMF_ResetAllData, SMF_Cert*Offline, SMF_CertState, SMF_CertQueryAllLocal; and the shared
 * dev_set_pin / dev_check_pin. */
#define _GNU_SOURCE
#include "smf_stub.h"

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <openssl/bn.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/rand.h>

/* ---------------------------------------------------------------- PIN */

/* the file "pin" holds "<salt hex> <SHA-256(salt || pin) hex> <retries left>" */
static void pin_hash(const unsigned char *salt, size_t sn, const char *pin, char out[65])
{
    unsigned char md[32];
    unsigned int mn = 0;
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    EVP_DigestInit_ex(c, EVP_sha256(), NULL);
    EVP_DigestUpdate(c, salt, sn);
    EVP_DigestUpdate(c, pin, strlen(pin));
    EVP_DigestFinal_ex(c, md, &mn);
    EVP_MD_CTX_free(c);
    char *h = hex_enc(md, mn);
    snprintf(out, 65, "%s", h);
    free(h);
}

static int pin_write(const smf_session *s, const char *salt, const char *hash, int retries)
{
    char p[SMF_PATH + 400], t[200];
    dev_path(s, "pin", p, sizeof p);
    int n = snprintf(t, sizeof t, "%s %s %d\n", salt, hash, retries);
    return file_write(p, t, (size_t)n);
}

/* reads the PIN record; 0 when there is one */
static int pin_read(const smf_session *s, char salt[33], char hash[65], int *retries)
{
    char p[SMF_PATH + 400];
    unsigned char *d;
    size_t n;
    dev_path(s, "pin", p, sizeof p);
    if (file_read(p, &d, &n) != 0) return -1;
    int ok = sscanf((char *)d, "%32s %64s %d", salt, hash, retries) == 3;
    free(d);
    return ok ? 0 : -1;
}

int dev_set_pin(const smf_session *s, const char *pin)
{
    unsigned char salt[16];
    char hash[65];
    RAND_bytes(salt, sizeof salt);
    pin_hash(salt, sizeof salt, pin ? pin : "", hash);
    char *sh = hex_enc(salt, sizeof salt);
    int rc = pin_write(s, sh, hash, s->pinRetryLimit);
    free(sh);
    return rc == 0 ? 0 : fail(ERROR_PARAM, "cannot write the PIN file in %s", s->devDir);
}

/* A device without a PIN has never been enrolled (the PIN is set with the first key pair),
 * so checking a PIN there gives ERROR_KEYPAIR_NOT_FOUND. */
int dev_check_pin(const smf_session *s, const char *pin, int *retries)
{
    char salt[33], hash[65], h2[65];
    int left = 0;
    if (retries) *retries = s->pinRetryLimit;
    if (pin_read(s, salt, hash, &left) != 0)
        return fail(ERROR_KEYPAIR_NOT_FOUND, "no PIN set on this device (not enrolled)");
    if (retries) *retries = 0;
    if (left > s->pinRetryLimit) left = s->pinRetryLimit;
    if (left <= 0) return fail(ERROR_DEV_LOCK, "the PIN is locked: no retries left");
    long sn;
    unsigned char *sb = OPENSSL_hexstr2buf(salt, &sn);
    pin_hash(sb, (size_t)sn, pin ? pin : "", h2);
    OPENSSL_free(sb);
    if (CRYPTO_memcmp(h2, hash, 64) != 0) {
        left--;
        pin_write(s, salt, hash, left);
        if (retries) *retries = left;
        return fail(ERROR_USER_LOGIN, "wrong PIN, %d retries left", left);
    }
    pin_write(s, salt, hash, s->pinRetryLimit);
    if (retries) *retries = s->pinRetryLimit;
    return 0;
}

/* ---------------------------------------------------------------- helpers */

#define J(name) Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1##name
#define SESSION(s, ctx) \
    smf_session *s = session_get(env, ctx); \
    if (!s) return fail(ERROR_SMF_UNINIT, "no session for this ctx")

static int pin_left(const smf_session *s)
{
    char salt[33], hash[65];
    int left;
    if (pin_read(s, salt, hash, &left) != 0) return -1;
    return left > s->pinRetryLimit ? s->pinRetryLimit : left;
}

/* the pending key of an offline request (pending.key), NULL when none */
static EVP_PKEY *pending_key(const smf_session *s)
{
    char p[SMF_PATH + 400];
    unsigned char *d;
    size_t n;
    dev_path(s, "pending.key", p, sizeof p);
    if (file_read(p, &d, &n) != 0) return NULL;
    EVP_PKEY *k = pem_key(d, n);
    free(d);
    return k;
}

static int pending_save(const smf_session *s, EVP_PKEY *k)
{
    char p[SMF_PATH + 400];
    dev_path(s, "pending.key", p, sizeof p);
    if (!k) return remove(p);
    return pem_save(p, k, NULL);
}

/* a DN such as "CN=alice,O=org,C=CN" (',' or ';' between the parts); NULL if it does not parse */
static X509_NAME *dn_parse(const char *dn, int reverse)
{
    X509_NAME *nm = X509_NAME_new();
    char *t = strdup(dn), *save = NULL;
    int ok = 1, count = 0;
    for (char *part = strtok_r(t, ",;", &save); part && ok; part = strtok_r(NULL, ",;", &save)) {
        while (*part == ' ') part++;
        char *eq = strchr(part, '=');
        if (!eq) { ok = 0; break; }
        *eq = 0;
        char *k = part, *v = eq + 1, *e = eq;
        while (e > k && e[-1] == ' ') *--e = 0;
        while (*v == ' ') v++;
        for (e = v + strlen(v); e > v && e[-1] == ' '; ) *--e = 0;
        if (!strcmp(k, "S")) k = "ST";
        if (!strcmp(k, "E")) k = "emailAddress";
        ok = *k && *v && X509_NAME_add_entry_by_txt(nm, k, MBSTRING_UTF8, (unsigned char *)v, -1,
                                                    reverse ? 0 : -1, 0);
        count++;
    }
    free(t);
    if (!ok || count == 0) {
        X509_NAME_free(nm);
        ERR_clear_error();
        return NULL;
    }
    return nm;
}

/* a name as "CN=alice,O=org,C=CN", in the order of the certificate */
static char *dn_text(const X509_NAME *nm)
{
    size_t cap = 256, len = 0;
    char *r = malloc(cap);
    r[0] = 0;
    for (int i = 0; i < X509_NAME_entry_count(nm); i++) {
        const X509_NAME_ENTRY *e = X509_NAME_get_entry(nm, i);
        const char *sn = OBJ_nid2sn(OBJ_obj2nid(X509_NAME_ENTRY_get_object(e)));
        unsigned char *u = NULL;
        int un = ASN1_STRING_to_UTF8(&u, X509_NAME_ENTRY_get_data(e));
        if (un < 0) continue;
        size_t need = len + strlen(sn) + (size_t)un + 3;
        if (need > cap) r = realloc(r, cap = need * 2);
        len += (size_t)sprintf(r + len, "%s%s=%s", len ? "," : "", sn, (char *)u);
        OPENSSL_free(u);
    }
    return r;
}

/* a Base64 PKCS#10 request for key k with subject nm, signed with SHA-256 */
static int make_req(EVP_PKEY *k, const X509_NAME *nm, char **b64)
{
    X509_REQ *r = X509_REQ_new();
    unsigned char *der = NULL;
    int n = -1;
    if (X509_REQ_set_version(r, 0) && X509_REQ_set_subject_name(r, nm) && X509_REQ_set_pubkey(r, k)
        && X509_REQ_sign(r, k, EVP_sha256()) > 0)
        n = i2d_X509_REQ(r, &der);
    X509_REQ_free(r);
    if (n <= 0) return fail_ossl(ERROR_PARAM, "cannot make the certificate request");
    *b64 = b64_enc(der, (size_t)n);
    OPENSSL_free(der);
    return 0;
}

/* the subject of the device's requests: the signing certificate's, else the enrolment DN */
static X509_NAME *dev_subject(const smf_session *s)
{
    X509 *c = dev_cert(s, 1);
    if (c) {
        X509_NAME *nm = X509_NAME_dup(X509_get_subject_name(c));
        X509_free(c);
        return nm;
    }
    char p[SMF_PATH + 400];
    unsigned char *d;
    size_t n;
    dev_path(s, "dn", p, sizeof p);
    if (file_read(p, &d, &n) != 0) return NULL;
    X509_NAME *nm = dn_parse((char *)d, 0);
    free(d);
    return nm;
}

/* the device's view of its certificate, a CertStatus value */
static int local_status(const smf_session *s)
{
    X509 *c = dev_cert(s, 1);
    if (!c) return CertStatus_CERT_ST_NOT_EXIST;
    int st = CertStatus_CERT_ST_EXIST;
    time_t soon = time(NULL) + (time_t)g_cfg.certExpiredDays * 86400;
    if (pin_left(s) == 0) st = CertStatus_CERT_ST_LOCKED;
    else if (X509_cmp_current_time(X509_get0_notAfter(c)) < 0) st = CertStatus_CERT_ST_EXPIRED;
    else if (X509_cmp_time(X509_get0_notAfter(c), &soon) < 0) st = CertStatus_CERT_ST_EXPIRED_SOON;
    X509_free(c);
    return st;
}

static const char *cfg_dir(const char *certDir)
{
    return certDir && *certDir ? certDir : g_cfg.certDir;
}

/* removes every entry of a folder except the one named keep (NULL: none) */
static void clear_dir(const char *dir, const char *keep)
{
    DIR *d = opendir(dir);
    if (!d) return;
    struct dirent *e;
    char p[SMF_PATH + 600];
    while ((e = readdir(d)) != NULL) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        if (keep && !strcmp(e->d_name, keep)) continue;
        snprintf(p, sizeof p, "%s/%s", dir, e->d_name);
        rm_rf(p);
    }
    closedir(d);
}

/* ---------------------------------------------------------------- sessions and settings */

JNIEXPORT jint JNICALL J(InitUserPolicy)(JNIEnv *env, jobject self, jbyteArray ctx)
{
    SESSION(s, ctx);
    s->pinRetryLimit = g_cfg.pinRetryCount > 0 ? g_cfg.pinRetryCount : 5;
    return 0;
}

JNIEXPORT jint JNICALL J(SetOption)(JNIEnv *env, jobject self, jbyteArray ctx, jint code, jobject value)
{
    SESSION(s, ctx);
    /* the Java type of each UserOption, by ordinal: S String, B Boolean, I Integer */
    static const char types[] = "SBSSISSSIISSI";
    int ord = code - UserOption_SMF_CERTCHAIN_DIR;
    if (ord < 0 || ord >= (int)sizeof types - 1) return fail(ERROR_PARAM, "unknown option 0x%x", code);
    if (value == NULL) return fail(ERROR_PARAM, "no value for option 0x%x", code);
    const char *cls = types[ord] == 'S' ? "java/lang/String"
                    : types[ord] == 'B' ? "java/lang/Boolean" : "java/lang/Integer";
    jclass c = (*env)->FindClass(env, cls);
    if (!(*env)->IsInstanceOf(env, value, c))
        return fail(ERROR_PARAM, "option 0x%x takes a %s", code, cls + 10);
    if (types[ord] == 'S') {
        char *v = js_str(env, (jstring)value);
        snprintf(s->optStr[ord], sizeof s->optStr[ord], "%s", v);
        if (code == UserOption_SMF_TRACE_ID) snprintf(s->traceId, sizeof s->traceId, "%s", v);
        if (code == UserOption_SMF_CERTCHAIN_DIR) snprintf(s->chainDir, sizeof s->chainDir, "%s", v);
        if (code == UserOption_SMF_USEROPT_CERT_SERVER) snprintf(s->url, sizeof s->url, "%s", v);
        free(v);
    } else {
        int v = types[ord] == 'B'
            ? (*env)->CallBooleanMethod(env, value, (*env)->GetMethodID(env, c, "booleanValue", "()Z"))
            : (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, c, "intValue", "()I"));
        s->optInt[ord] = v;
        if (code == UserOption_SMF_VERIFY_SERVER_CERT) s->verifyServerCert = v;
        if (code == UserOption_SMF_USEROPT_TIMEOUT) s->timeout = v;
        if (code == UserOption_SMF_USEROPT_CONNECT_TIMEOUT) s->connectTimeout = v;
    }
    return 0;
}

JNIEXPORT jint JNICALL J(GetInfo)(JNIEnv *env, jobject self, jbyteArray ctx, jint code, jobject value)
{
    SESSION(s, ctx);
    if (value == NULL) return fail(ERROR_PARAM_NULL, "no value holder");
    char *v = NULL;
    if (code == UserInfo_SMF_TRACE_ID) {
        v = strdup(s->traceId);
    } else if (code == UserInfo_SMF_LOG_DIR) {
        v = strdup(g_cfg.logDir);
    } else if (code == UserInfo_SMF_DEFAULT_DEVID) {
        char p[SMF_PATH + 400];
        size_t n;
        dev_path(s, "devid", p, sizeof p);
        if (file_read(p, (unsigned char **)&v, &n) != 0) return fail(ERROR_PARAM, "no device id");
    } else {
        return fail(ERROR_PARAM, "no information under code 0x%x", code);
    }
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, value), "str_value",
                                    "Ljava/lang/String;");
    (*env)->SetObjectField(env, value, f, (*env)->NewStringUTF(env, v));
    free(v);
    return 0;
}

static struct { int type; char addr[300]; } g_proxy = { -1, "" };

JNIEXPORT jint JNICALL J(SetProxyParam)(JNIEnv *env, jobject self, jint type, jbyteArray addr)
{
    char *a = jb_str(env, addr);
    char *colon = a ? strrchr(a, ':') : NULL, *end = NULL;
    long port = colon ? strtol(colon + 1, &end, 10) : 0;
    int rc = 0;
    if (type != 0 && type != 1) rc = fail(ERROR_PARAM, "unknown proxy type %d", type);
    else if (!colon || colon == a || end == colon + 1 || *end || port < 1 || port > 65535)
        rc = fail(ERROR_PARAM, "the proxy address is not host:port: %s", a ? a : "(null)");
    else if (strlen(a) >= sizeof g_proxy.addr) rc = fail(ERROR_PARAM, "the proxy address is too long");
    else {
        g_proxy.type = type;
        snprintf(g_proxy.addr, sizeof g_proxy.addr, "%s", a);
    }
    free(a);
    return rc;
}

/* 1 when the certificate's item equals value (DNs compared as names, in either order) */
static int cert_matches(X509 *c, int item, const char *value)
{
    if (item == CertItemName_CERT_INFO_SUBJECT_DN || item == CertItemName_CERT_INFO_ISSUER_DN) {
        X509_NAME *have = item == CertItemName_CERT_INFO_SUBJECT_DN ? X509_get_subject_name(c)
                                                                    : X509_get_issuer_name(c);
        int eq = 0;
        for (int rev = 0; rev < 2 && !eq; rev++) {
            X509_NAME *nm = dn_parse(value, rev);
            eq = nm && X509_NAME_cmp(nm, have) == 0;
            X509_NAME_free(nm);
        }
        return eq;
    }
    if (item == CertItemName_CERT_INFO_SERIALNUMBER) {
        /* compared as numbers, so leading zeros do not matter */
        BIGNUM *want = NULL, *have = ASN1_INTEGER_to_BN(X509_get0_serialNumber(c), NULL);
        int eq = BN_hex2bn(&want, value) == (int)strlen(value) && BN_cmp(want, have) == 0;
        BN_free(want);
        BN_free(have);
        return eq;
    }
    char *v = cert_item(c, item);
    int eq = v && strcasecmp(v, value) == 0;
    free(v);
    return eq;
}

JNIEXPORT jint JNICALL J(OffInitByFindCert)(JNIEnv *env, jobject self, jbyteArray certDir, jint item,
                                           jbyteArray value, jobject status, jobject out)
{
    char *dir = jb_str(env, certDir), *val = jb_str(env, value);
    const char *base = cfg_dir(dir);
    int rc = 0;
    DIR *d = NULL;
    if (item < 0 || item > CertItemName_CERT_KEY_HASH)
        rc = fail(ERROR_PARAM, "cannot search by certificate item %d", item);
    else if (!val || !*val) rc = fail(ERROR_PARAM, "no value to search for");
    else if (!*base || !(d = opendir(base))) rc = fail(ERROR_CERT_UNFIND, "no certificate folder %s", base);
    smf_session *found = NULL;
    struct dirent *e;
    while (!rc && !found && (e = readdir(d)) != NULL) {
        if (e->d_name[0] == '.') continue;
        smf_session probe_s;
        snprintf(probe_s.devDir, sizeof probe_s.devDir, "%s/%s", base, e->d_name);
        X509 *c = dev_cert(&probe_s, 1);
        if (c && cert_matches(c, item, val)) found = session_open(e->d_name, NULL, base, NULL, 0);
        X509_free(c);
    }
    if (d) closedir(d);
    if (!rc && !found) rc = fail(ERROR_CERT_UNFIND, "no signing certificate under %s has that item", base);
    if (found) {
        out_int(env, status, local_status(found));
        handle_out(env, out, H_SESSION, found);
    }
    free(dir);
    free(val);
    return rc;
}

/* ---------------------------------------------------------------- device and PIN */

JNIEXPORT jint JNICALL J(VerifyPin)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray pin, jobject retries)
{
    SESSION(s, ctx);
    char *p = jb_str(env, pin);
    int left = 0, rc = dev_check_pin(s, p, &left);
    out_int(env, retries, left);
    free(p);
    return rc;
}

JNIEXPORT jint JNICALL J(ChangePin)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray oldPin,
                                   jbyteArray newPin, jobject retries)
{
    SESSION(s, ctx);
    char *o = jb_str(env, oldPin), *n = jb_str(env, newPin);
    int left = 0, rc = dev_check_pin(s, o, &left);
    if (rc == 0 && (!n || strlen(n) < 6)) rc = fail(ERROR_PIN_LEN, "the new PIN is shorter than 6");
    else if (rc == 0) rc = dev_set_pin(s, n);
    out_int(env, retries, left);
    free(o);
    free(n);
    return rc;
}

JNIEXPORT jint JNICALL J(PinResetOffline)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray adminPin,
                                         jbyteArray newPin)
{
    SESSION(s, ctx);
    char *a = jb_str(env, adminPin), *n = jb_str(env, newPin);
    int rc;
    if (!a || !*a || !*s->devDfk || strlen(a) != strlen(s->devDfk)
        || CRYPTO_memcmp(a, s->devDfk, strlen(a)) != 0)
        rc = fail(ERROR_UNLOCK_PIN, "the admin PIN is not the device root key");
    else if (!n || strlen(n) < 6) rc = fail(ERROR_PIN_LEN, "the new PIN is shorter than 6");
    else rc = dev_set_pin(s, n);
    free(a);
    free(n);
    return rc;
}

JNIEXPORT jint JNICALL J(ResetAll)(JNIEnv *env, jobject self, jbyteArray ctx)
{
    SESSION(s, ctx);
    clear_dir(s->devDir, "devid");
    return 0;
}

static void session_free(void *obj) { free(obj); }

JNIEXPORT jint JNICALL J(ResetAllData)(JNIEnv *env, jobject self)
{
    /* every device and server record under the configured certDir; the folder itself stays */
    if (g_cfg.certDir[0] && strcmp(g_cfg.certDir, "/") != 0) clear_dir(g_cfg.certDir, NULL);
    handle_each(H_SESSION, session_free, 1);
    return 0;
}

/* ---------------------------------------------------------------- offline certificate life cycle */

JNIEXPORT jint JNICALL J(CertEnrollOffline)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray pin,
                                           jbyteArray dn, jobject out)
{
    SESSION(s, ctx);
    char *p = jb_str(env, pin), *d = jb_str(env, dn), *req = NULL, path[SMF_PATH + 400];
    X509_NAME *nm = NULL;
    EVP_PKEY *k = NULL;
    int rc = 0;
    if (!p || strlen(p) < 6) rc = fail(ERROR_PIN_LEN, "the PIN is shorter than 6");
    else if (!d || !(nm = dn_parse(d, 0))) rc = fail(ERROR_PARAM, "the DN does not parse: %s", d ? d : "(null)");
    else if (!(k = EVP_RSA_gen(2048))) rc = fail_ossl(ERROR_PARAM, "cannot make an RSA key pair");
    else if ((rc = make_req(k, nm, &req)) == 0) {
        dev_path(s, "dn", path, sizeof path);
        if (pending_save(s, k) != 0 || file_write(path, d, strlen(d)) != 0)
            rc = fail(ERROR_PARAM, "cannot write in %s", s->devDir);
        else if ((rc = dev_set_pin(s, p)) == 0)
            out_str(env, out, req);
    }
    free(req);
    EVP_PKEY_free(k);
    X509_NAME_free(nm);
    free(p);
    free(d);
    return rc;
}

JNIEXPORT jint JNICALL J(CertInstallOffline)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray cert)
{
    SESSION(s, ctx);
    buf_t b;
    jb_get(env, cert, &b);
    X509 *c = b.p ? cert_from_text((char *)b.p, b.n) : NULL;
    buf_free(&b);
    if (!c) return fail(ERROR_CERT_INVALID, "the certificate does not parse");
    EVP_PKEY *pend = pending_key(s), *cur = dev_key(s, 1);
    int rc = 0;
    if (pend && EVP_PKEY_eq(X509_get0_pubkey(c), pend) == 1) {
        if (dev_save_key(s, 1, pend) != 0 || dev_save_cert(s, 1, c) != 0)
            rc = fail(ERROR_PARAM, "cannot write in %s", s->devDir);
        else pending_save(s, NULL);
    } else if (cur && EVP_PKEY_eq(X509_get0_pubkey(c), cur) == 1) {
        if (dev_save_cert(s, 1, c) != 0) rc = fail(ERROR_PARAM, "cannot write in %s", s->devDir);
    } else {
        rc = fail(ERROR_CERT_INVALID, "the certificate is not for the device's key");
    }
    ERR_clear_error();
    EVP_PKEY_free(pend);
    EVP_PKEY_free(cur);
    X509_free(c);
    return rc;
}

JNIEXPORT jint JNICALL J(EncCertInstallOffline)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray cert,
                                               jbyteArray key)
{
    SESSION(s, ctx);
    buf_t b, kb;
    jb_get(env, cert, &b);
    jb_get(env, key, &kb);
    X509 *c = b.p ? cert_from_text((char *)b.p, b.n) : NULL;
    EVP_PKEY *k = NULL;
    int rc = 0;
    if (kb.p && memmem(kb.p, kb.n, "-----BEGIN", 10)) {
        k = pem_key(kb.p, kb.n);
    } else if (kb.p) {
        size_t dn;
        unsigned char *der = b64_dec((char *)kb.p, kb.n, &dn);
        if (!der) rc = fail(ERROR_DECODE_BASE64, "the key is not Base64");
        else k = pem_key(der, dn);
        free(der);
    }
    if (rc) ;
    else if (!c) rc = fail(ERROR_CERT_INVALID, "the encryption certificate does not parse");
    else if (!k) rc = fail(ERROR_CERT_INVALID, "the encryption key does not parse as PKCS#8");
    else if (EVP_PKEY_eq(X509_get0_pubkey(c), k) != 1)
        rc = fail(ERROR_CERT_INVALID, "the encryption key does not match the certificate");
    else if (dev_save_key(s, 0, k) != 0 || dev_save_cert(s, 0, c) != 0)
        rc = fail(ERROR_PARAM, "cannot write in %s", s->devDir);
    ERR_clear_error();
    EVP_PKEY_free(k);
    X509_free(c);
    buf_free(&b);
    buf_free(&kb);
    return rc;
}

/* a request for the current signing key (renew = 0) or for a new pending key (renew = 1) */
static int offline_request(JNIEnv *env, jbyteArray ctx, jobject out, int renew)
{
    SESSION(s, ctx);
    EVP_PKEY *k = dev_key(s, 1);
    X509_NAME *nm = NULL;
    char *req = NULL;
    int rc = 0;
    if (!k && !renew) rc = fail(ERROR_KEYPAIR_NOT_FOUND, "the device has no signing key");
    else if (!(nm = dev_subject(s))) rc = fail(ERROR_CERT_UNFIND, "the device has no certificate subject");
    else if (renew) {
        EVP_PKEY_free(k);
        if (!(k = EVP_RSA_gen(2048))) rc = fail_ossl(ERROR_PARAM, "cannot make an RSA key pair");
    }
    if (!rc && (rc = make_req(k, nm, &req)) == 0) {
        if (renew && pending_save(s, k) != 0) rc = fail(ERROR_PARAM, "cannot write in %s", s->devDir);
        else out_str(env, out, req);
    }
    free(req);
    EVP_PKEY_free(k);
    X509_NAME_free(nm);
    return rc;
}

JNIEXPORT jint JNICALL J(CertDelayOffline)(JNIEnv *env, jobject self, jbyteArray ctx, jobject out)
{
    return offline_request(env, ctx, out, 0);
}

JNIEXPORT jint JNICALL J(CertUpdateOffline)(JNIEnv *env, jobject self, jbyteArray ctx, jobject out)
{
    return offline_request(env, ctx, out, 0);
}

JNIEXPORT jint JNICALL J(CertRenewOffline)(JNIEnv *env, jobject self, jbyteArray ctx, jobject out)
{
    return offline_request(env, ctx, out, 1);
}

JNIEXPORT jint JNICALL J(CertRevokeOffline)(JNIEnv *env, jobject self, jbyteArray ctx)
{
    SESSION(s, ctx);
    if (dev_save_cert(s, 1, NULL) || dev_save_key(s, 1, NULL) || dev_save_cert(s, 0, NULL)
        || dev_save_key(s, 0, NULL))
        return fail(ERROR_PARAM, "cannot remove the certificates in %s", s->devDir);
    pending_save(s, NULL);
    return 0;
}

/* ---------------------------------------------------------------- state and local list */

JNIEXPORT jint JNICALL J(CertState)(JNIEnv *env, jobject self, jbyteArray ctx, jint local, jobject status)
{
    SESSION(s, ctx);
    int st = 0, rc = 0;
    if (local == LocalOnly_LOCAL) st = local_status(s);
    else if (local == LocalOnly_SERVER) rc = srv_status(s, &st);
    else return fail(ERROR_PARAM, "unknown LocalOnly code %d", local);
    if (rc == 0) out_int(env, status, st);
    return rc;
}

/* appends s to the JSON text as a string */
static void json_add(char **j, size_t *len, size_t *cap, const char *s, int quote)
{
    size_t need = *len + 2 * strlen(s) + 8;
    if (need > *cap) *j = realloc(*j, *cap = need * 2);
    char *p = *j + *len;
    if (quote) *p++ = '"';
    for (; *s; s++) {
        if (quote && (*s == '"' || *s == '\\')) *p++ = '\\';
        *p++ = (unsigned char)*s < 0x20 && quote ? ' ' : *s;
    }
    if (quote) *p++ = '"';
    *p = 0;
    *len = (size_t)(p - *j);
}

JNIEXPORT jint JNICALL J(CertQueryAllLocal)(JNIEnv *env, jobject self, jbyteArray certDir, jbyteArray dfk,
                                           jobject out)
{
    char *dir = jb_str(env, certDir);
    const char *base = cfg_dir(dir);
    DIR *d = *base ? opendir(base) : NULL;
    if (!d) {
        int rc = fail(ERROR_PARAM, "no certificate folder %s", *base ? base : "given or configured");
        free(dir);
        return rc;
    }
    size_t len = 0, cap = 1024;
    char *j = malloc(cap);
    j[0] = 0;
    json_add(&j, &len, &cap, "[", 0);
    int first = 1;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (e->d_name[0] == '.') continue;
        smf_session dev;
        snprintf(dev.devDir, sizeof dev.devDir, "%s/%s", base, e->d_name);
        for (int sign = 1; sign >= 0; sign--) {
            X509 *c = dev_cert(&dev, sign);
            if (!c) continue;
            char *cid = cert_cid(c), *subj = dn_text(X509_get_subject_name(c)), when[32] = "";
            struct tm tm;
            if (ASN1_TIME_to_tm(X509_get0_notAfter(c), &tm)) strftime(when, sizeof when, "%Y-%m-%d %H:%M:%S", &tm);
            json_add(&j, &len, &cap, first ? "{\"user\":" : ",{\"user\":", 0);
            json_add(&j, &len, &cap, e->d_name, 1);
            json_add(&j, &len, &cap, sign ? ",\"type\":\"sign\",\"cid\":" : ",\"type\":\"enc\",\"cid\":", 0);
            json_add(&j, &len, &cap, cid, 1);
            json_add(&j, &len, &cap, ",\"subject\":", 0);
            json_add(&j, &len, &cap, subj, 1);
            json_add(&j, &len, &cap, ",\"notAfter\":", 0);
            json_add(&j, &len, &cap, when, 1);
            json_add(&j, &len, &cap, "}", 0);
            first = 0;
            free(cid);
            free(subj);
            X509_free(c);
        }
    }
    closedir(d);
    json_add(&j, &len, &cap, "]", 0);
    out_str(env, out, j);
    free(j);
    free(dir);
    return 0;
}
