/* Stand-in for the native library smfapi_jni, written for this project on OpenSSL 3.
 * The TLS client: SMF_SSLNew, SMF_SSLNew_Ex, SMF_SSLConnect, SMF_SSLConnectSynSocket,
 * SMF_SSLConnectAsynSocket, SMF_SSLSetSocket, SMF_SSLGetSoket, SMF_SSLGetClientAddress,
 * SMF_SSLSendEx, SMF_SSLRecv, SMF_SSLPending, SMF_SSLShutdown, SMF_SSLFree, SMF_SSLConnectTest
 * and SMF_SSLSpeedTest. Timeouts given as arguments are in milliseconds. */
#define _GNU_SOURCE
#include <openssl/ssl.h>
/* smf_codes.h names the same SSL_get_error values under the Java names */
#undef SSL_ERROR_SSL
#undef SSL_ERROR_WANT_READ
#undef SSL_ERROR_WANT_WRITE
#undef SSL_ERROR_SYSCALL
#undef SSL_ERROR_ZERO_RETURN
#include "smf_stub.h"

#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include <openssl/err.h>
#include <openssl/rand.h>

#define READ_CHUNK 4096

/* an sctx: the TLS settings, and the connection once there is a socket */
typedef struct {
    SSL_CTX *ctx;
    SSL *ssl;
    int fd;          /* -1 when none */
    int own;         /* 1 when the stand-in opened fd (it closes it then) */
    dev_t dev;       /* identity of fd when it was attached */
    ino_t ino;
    int wait_ms;     /* how long a handshake on a non-blocking socket may take */
} ssl_conn;

static double now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

/* 1 when fd is still the socket that was attached (the caller may have closed it) */
static int fd_same(const ssl_conn *c)
{
    struct stat st;
    return c->fd >= 0 && fstat(c->fd, &st) == 0 && st.st_dev == c->dev && st.st_ino == c->ino;
}

/* drops the connection (not the settings) */
static void conn_drop(ssl_conn *c)
{
    SSL_free(c->ssl);
    c->ssl = NULL;
    if (c->own && c->fd >= 0) close(c->fd);
    c->fd = -1;
    c->own = 0;
}

/* puts a new connection on fd; the caller's descriptor is never closed by OpenSSL */
static int conn_attach(ssl_conn *c, int fd, int own)
{
    struct stat st;
    if (fd < 0 || fstat(fd, &st) != 0 || !S_ISSOCK(st.st_mode)) {
        if (own && fd >= 0) close(fd);
        return fail(ERROR_PARAM, "descriptor %d is not a socket", fd);
    }
    conn_drop(c);
    c->ssl = SSL_new(c->ctx);
    BIO *b = BIO_new_socket(fd, BIO_NOCLOSE);
    if (!c->ssl || !b) {
        BIO_free(b);
        if (own) close(fd);
        return fail_ossl(ERROR_SSL_CTX_ERR, "SSL_new");
    }
    SSL_set_bio(c->ssl, b, b);
    SSL_set_connect_state(c->ssl);
    c->fd = fd;
    c->own = own;
    c->dev = st.st_dev;
    c->ino = st.st_ino;
    return 0;
}

/* waits until fd is ready for what SSL_get_error asked; 0 ready, 1 timed out */
static int wait_io(int fd, int err, double deadline)
{
    struct pollfd p = { fd, err == SSL_ERROR_WANT_WRITE ? POLLOUT : POLLIN, 0 };
    for (;;) {
        double left = deadline - now_ms();
        if (left <= 0) return 1;
        int r = poll(&p, 1, (int)left + 1);
        if (r > 0) return 0;
        if (r == 0) return 1;
        if (errno != EINTR) return 1;
    }
}

/* the handshake, on a blocking or non-blocking socket */
static int conn_handshake(ssl_conn *c, int wait_ms)
{
    double deadline = now_ms() + wait_ms;
    ERR_clear_error();
    for (;;) {
        int r = SSL_connect(c->ssl);
        if (r == 1) return 0;
        int e = SSL_get_error(c->ssl, r);
        if (e == SSL_ERROR_WANT_READ || e == SSL_ERROR_WANT_WRITE) {
            if (wait_io(c->fd, e, deadline) == 0) continue;
            return fail(SMF_ERROR_SSL_CONNECT_TIMEOUT, "no handshake within %d ms", wait_ms);
        }
        long v = SSL_get_verify_result(c->ssl);
        if ((SSL_get_verify_mode(c->ssl) & SSL_VERIFY_PEER) && v != X509_V_OK)
            return fail(SMF_SERVER_SITECERT_VERIFY_FAILED, "server certificate: %s",
                        X509_verify_cert_error_string(v));
        if (e == SSL_ERROR_SYSCALL && ERR_peek_error() == 0)
            return fail(ERROR_SSL_CONNECT, "handshake: %s",
                        errno ? strerror(errno) : "connection closed by the server");
        return fail_ossl(ERROR_SSL_CONNECT, "handshake");
    }
}

/* A TLS 1.3 server sends its session tickets after the handshake, and its refusal of our
 * certificate too. They are read here, so that a caller watching the socket for data is not woken
 * by them: waits up to SETTLE_MS for the first, then takes what follows at once; application data
 * is left for SMF_SSLRecv. */
#define SETTLE_MS 200
static int conn_settle(ssl_conn *c)
{
    if (SSL_version(c->ssl) < TLS1_3_VERSION) return 0;
    int fl = fcntl(c->fd, F_GETFL), rc = 0;
    fcntl(c->fd, F_SETFL, fl | O_NONBLOCK);
    struct pollfd p = { c->fd, POLLIN, 0 };
    char b;
    ERR_clear_error();
    for (int wait = SETTLE_MS; poll(&p, 1, wait) > 0; wait = 20) {
        int r = SSL_peek(c->ssl, &b, 1), e = SSL_get_error(c->ssl, r);
        if (r > 0 || e == SSL_ERROR_ZERO_RETURN) break;
        if (e != SSL_ERROR_WANT_READ) {
            rc = fail_ossl(ERROR_SSL_CONNECT, "the server ended the handshake");
            break;
        }
    }
    ERR_clear_error();
    fcntl(c->fd, F_SETFL, fl);
    return rc;
}

/* a TCP connection within timeout ms; blocking, with that timeout on reads and writes */
static int tcp_connect(const char *host, int port, int timeout, int *out)
{
    char ps[16];
    struct addrinfo hints = { 0 }, *ai = NULL;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(ps, sizeof ps, "%d", port);
    if (!host || !*host || port <= 0 || port > 65535)
        return fail(ERROR_PARAM, "no host or a bad port %d", port);
    int g = getaddrinfo(host, ps, &hints, &ai);
    if (g != 0) return fail(SMF_SERVER_CONNECT_ERROR, "%s: %s", host, gai_strerror(g));
    int fd = -1, err = ETIMEDOUT;
    for (struct addrinfo *a = ai; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype | SOCK_CLOEXEC | SOCK_NONBLOCK, a->ai_protocol);
        if (fd < 0) {
            err = errno;
            continue;
        }
        if (connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            err = errno;
            struct pollfd p = { fd, POLLOUT, 0 };
            socklen_t sl = sizeof err;
            if (err == EINPROGRESS) {
                err = ETIMEDOUT;
                if (poll(&p, 1, timeout) == 1) getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &sl);
            }
            if (err != 0) {
                close(fd);
                fd = -1;
            }
        }
    }
    freeaddrinfo(ai);
    if (fd < 0) return fail(SMF_SERVER_CONNECT_ERROR, "%s:%d: %s", host, port, strerror(err));
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    struct timeval tv = { timeout / 1000, (timeout % 1000) * 1000 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    *out = fd;
    return 0;
}

static int default_timeout(void)
{
    return (g_cfg.timeOut > 0 ? g_cfg.timeOut : 60) * 1000;
}

/* loads the CA certificates of a file, or of every file in a folder */
static void load_cas(SSL_CTX *ctx, const char *path)
{
    struct stat st;
    if (stat(path, &st) != 0) return;
    if (!S_ISDIR(st.st_mode)) {
        SSL_CTX_load_verify_file(ctx, path);
    } else {
        DIR *d = opendir(path);
        struct dirent *e;
        char p[SMF_PATH + 300];
        while (d && (e = readdir(d))) {
            snprintf(p, sizeof p, "%s/%s", path, e->d_name);
            if (stat(p, &st) == 0 && S_ISREG(st.st_mode)) SSL_CTX_load_verify_file(ctx, p);
        }
        if (d) closedir(d);
    }
    ERR_clear_error();
}

/* a new sctx: the device's signing certificate and key when useCert, the server check as the
 * session's options say */
static int ssl_new(JNIEnv *env, jbyteArray ctx, int useCert, jobject out)
{
    smf_session *s = session_get(env, ctx);
    if (!s && (useCert || ctx != NULL)) return fail(ERROR_SMF_UNINIT, "no session for this ctx");
    SSL_CTX *sc = SSL_CTX_new(TLS_client_method());
    if (!sc) return fail_ossl(ERROR_SSL_CTX_ERR, "SSL_CTX_new");
    if (useCert) {
        X509 *crt = dev_cert(s, 1);
        EVP_PKEY *key = crt ? dev_key(s, 1) : NULL;
        int rc = !crt ? fail(ERROR_CERT_UNFIND, "the device has no signing certificate")
                 : !key ? fail(ERROR_KEYPAIR_NOT_FOUND, "the device has no signing key")
                 : (SSL_CTX_use_certificate(sc, crt) != 1 || SSL_CTX_use_PrivateKey(sc, key) != 1
                    || SSL_CTX_check_private_key(sc) != 1)
                   ? fail_ossl(ERROR_CERT_INVALID, "the device's certificate and key") : 0;
        X509_free(crt);
        EVP_PKEY_free(key);
        if (rc) {
            SSL_CTX_free(sc);
            return rc;
        }
    }
    ssl_conn *c = calloc(1, sizeof *c);
    c->ctx = sc;
    c->fd = -1;
    c->wait_ms = default_timeout();
    if (s) {
        if (s->verifyServerCert) {
            SSL_CTX_set_verify(sc, SSL_VERIFY_PEER, NULL);
            if (*s->chainDir) load_cas(sc, s->chainDir);
            else SSL_CTX_set_default_verify_paths(sc);
        }
        int t = s->connectTimeout > 0 ? s->connectTimeout : s->timeout;
        if (t > 0) c->wait_ms = t * 1000;
    }
    return handle_out(env, out, H_SSL, c);
}

/* the connection of an sctx; with need_ssl, one with a TLS object */
static int conn_get(JNIEnv *env, jbyteArray sctx, int need_ssl, ssl_conn **out)
{
    *out = handle_get(env, sctx, H_SSL);
    if (!*out) return fail(ERROR_SSL_CTX_ERR, "no TLS context for this sctx");
    if (need_ssl && !(*out)->ssl) return fail(ERROR_SSL_DISCONNECTED, "not connected");
    return 0;
}

/* an SSL_get_error result as the code it is in ErrorCode */
static int ssl_err(ssl_conn *c, int r, const char *what)
{
    int e = SSL_get_error(c->ssl, r);
    if (e == SSL_ERROR_SYSCALL && ERR_peek_error() == 0)
        return fail(e, "%s: %s", what, errno ? strerror(errno) : "connection closed");
    if (e == SSL_ERROR_WANT_READ || e == SSL_ERROR_WANT_WRITE || e == SSL_ERROR_ZERO_RETURN)
        return fail(e, "%s: %s", what, e == SSL_ERROR_ZERO_RETURN ? "the server closed the connection"
                                                              : "the socket is not ready");
    return fail_ossl(e, what);
}

/* writes all of p, waiting on a non-blocking socket; 0 or an SSL_get_error code */
static int write_all(ssl_conn *c, const unsigned char *p, size_t n, size_t *sent, int wait_ms)
{
    double deadline = now_ms() + wait_ms;
    *sent = 0;
    ERR_clear_error();
    while (*sent < n) {
        int r = SSL_write(c->ssl, p + *sent, (int)(n - *sent));
        if (r > 0) {
            *sent += (size_t)r;
            continue;
        }
        int e = SSL_get_error(c->ssl, r);
        if ((e == SSL_ERROR_WANT_READ || e == SSL_ERROR_WANT_WRITE) && wait_io(c->fd, e, deadline) == 0)
            continue;
        return ssl_err(c, r, "send");
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLNew
  (JNIEnv *env, jobject self, jbyteArray ctx, jobject out)
{
    return ssl_new(env, ctx, 0, out);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLNew_1Ex
  (JNIEnv *env, jobject self, jbyteArray ctx, jint useCert, jobject out)
{
    return ssl_new(env, ctx, useCert != 0, out);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLConnect
  (JNIEnv *env, jobject self, jbyteArray sctx, jbyteArray host, jint port, jint timeout)
{
    ssl_conn *c;
    int fd, rc = conn_get(env, sctx, 0, &c);
    if (rc) return rc;
    char *h = jb_str(env, host);
    if (timeout <= 0) timeout = default_timeout();
    rc = tcp_connect(h, port, timeout, &fd);
    free(h);
    if (!rc) rc = conn_attach(c, fd, 1);
    if (!rc) rc = conn_handshake(c, timeout);
    if (!rc) rc = conn_settle(c);
    if (rc) conn_drop(c);
    return rc;
}

/* the handshake on the caller's socket; a non-blocking one is waited on up to the sctx's limit */
static jint connect_fd(JNIEnv *env, jbyteArray sctx, jint fd)
{
    ssl_conn *c;
    int rc = conn_get(env, sctx, 0, &c);
    if (!rc) rc = conn_attach(c, fd, 0);
    if (!rc) rc = conn_handshake(c, c->wait_ms);
    if (!rc) rc = conn_settle(c);
    if (rc) conn_drop(c);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLConnectSynSocket
  (JNIEnv *env, jobject self, jbyteArray sctx, jint fd)
{
    return connect_fd(env, sctx, fd);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLConnectAsynSocket
  (JNIEnv *env, jobject self, jbyteArray sctx, jint fd)
{
    return connect_fd(env, sctx, fd);
}

/* the connection goes on over this socket; the handshake, if none was made, on first use */
JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLSetSocket
  (JNIEnv *env, jobject self, jbyteArray sctx, jint fd)
{
    ssl_conn *c;
    int rc = conn_get(env, sctx, 0, &c);
    if (rc) return rc;
    if (!c->ssl) return conn_attach(c, fd, 0);
    struct stat st;
    if (fd < 0 || fstat(fd, &st) != 0 || !S_ISSOCK(st.st_mode))
        return fail(ERROR_PARAM, "descriptor %d is not a socket", fd);
    BIO *b = BIO_new_socket(fd, BIO_NOCLOSE);
    SSL_set_bio(c->ssl, b, b);
    if (c->own && c->fd != fd) close(c->fd);
    c->fd = fd;
    c->own = 0;
    c->dev = st.st_dev;
    c->ino = st.st_ino;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLGetSoket
  (JNIEnv *env, jobject self, jbyteArray sctx, jobject out)
{
    ssl_conn *c;
    int rc = conn_get(env, sctx, 1, &c);
    if (!rc) out_int(env, out, c->fd);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLGetClientAddress
  (JNIEnv *env, jobject self, jbyteArray sctx, jobject out)
{
    ssl_conn *c;
    int rc = conn_get(env, sctx, 1, &c);
    if (rc) return rc;
    struct sockaddr_storage a;
    socklen_t al = sizeof a;
    char ip[INET6_ADDRSTRLEN] = "", s[INET6_ADDRSTRLEN + 8];
    if (getsockname(c->fd, (struct sockaddr *)&a, &al) != 0)
        return fail(ERROR_SSL_DISCONNECTED, "getsockname: %s", strerror(errno));
    int port;
    if (a.ss_family == AF_INET6) {
        struct sockaddr_in6 *v6 = (struct sockaddr_in6 *)&a;
        if (IN6_IS_ADDR_V4MAPPED(&v6->sin6_addr)) /* an IPv4 peer on a dual-stack socket */
            inet_ntop(AF_INET, &v6->sin6_addr.s6_addr[12], ip, sizeof ip);
        else
            inet_ntop(AF_INET6, &v6->sin6_addr, ip, sizeof ip);
        port = ntohs(v6->sin6_port);
    } else {
        struct sockaddr_in *v4 = (struct sockaddr_in *)&a;
        inet_ntop(AF_INET, &v4->sin_addr, ip, sizeof ip);
        port = ntohs(v4->sin_port);
    }
    snprintf(s, sizeof s, "%s:%d", ip, port);
    return out_str(env, out, s);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLSendEx
  (JNIEnv *env, jobject self, jbyteArray sctx, jbyteArray data, jobject sent)
{
    ssl_conn *c;
    int rc = conn_get(env, sctx, 1, &c);
    if (rc) return rc;
    buf_t b;
    jb_raw(env, data, &b);
    if (b.n == 0) {
        buf_free(&b);
        return fail(ERROR_PARAM_NULL, "nothing to send");
    }
    size_t done = 0;
    rc = write_all(c, b.p, b.n, &done, c->wait_ms); /* all of it, a last 0 byte too */
    out_int(env, sent, (int)done);
    buf_free(&b);
    return rc;
}

/* one read: the data, or 2 (SSL_ERROR_WANT_READ) on a non-blocking socket with nothing there */
JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLRecv
  (JNIEnv *env, jobject self, jbyteArray sctx, jobject out)
{
    ssl_conn *c;
    int rc = conn_get(env, sctx, 1, &c);
    if (rc) return rc;
    unsigned char buf[READ_CHUNK];
    ERR_clear_error();
    int r = SSL_read(c->ssl, buf, sizeof buf);
    if (r <= 0) return ssl_err(c, r, "receive");
    return out_bytes(env, out, buf, (size_t)r);
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLPending
  (JNIEnv *env, jobject self, jbyteArray sctx)
{
    ssl_conn *c;
    int rc = conn_get(env, sctx, 1, &c);
    return rc ? rc : SSL_pending(c->ssl);
}

/* sends close_notify when the socket is still there, and ends the connection */
JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLShutdown
  (JNIEnv *env, jobject self, jbyteArray sctx)
{
    ssl_conn *c;
    int rc = conn_get(env, sctx, 0, &c);
    if (rc) return rc;
    if (c->ssl && fd_same(c) && SSL_is_init_finished(c->ssl)) SSL_shutdown(c->ssl);
    ERR_clear_error();
    conn_drop(c);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLFree
  (JNIEnv *env, jobject self, jbyteArray sctx)
{
    ssl_conn *c = handle_take(env, sctx, H_SSL);
    if (!c) return fail(ERROR_SSL_CTX_ERR, "no TLS context for this sctx");
    conn_drop(c);
    SSL_CTX_free(c->ctx);
    free(c);
    return 0;
}

/* ---------------------------------------------------------------- connection and speed tests */

/* times of one round: connection and handshake, sending len bytes, reading their echo back */
typedef struct { double connect, send, recv; long hsBytes; } probe_t;

static int probe(const char *host, int port, int timeout, int len, probe_t *p)
{
    ssl_conn c = { 0 };
    unsigned char *data = malloc(len > 0 ? (size_t)len : 1);
    int fd, rc;
    c.fd = -1;
    if (timeout <= 0) timeout = default_timeout();
    if (len < 0 || !data) {
        free(data);
        return fail(ERROR_PARAM, "bad data length %d", len);
    }
    RAND_bytes(data, len);
    c.ctx = SSL_CTX_new(TLS_client_method());
    double t0 = now_ms();
    rc = tcp_connect(host, port, timeout, &fd);
    if (!rc) rc = conn_attach(&c, fd, 1);
    if (!rc) rc = conn_handshake(&c, timeout);
    double t1 = now_ms();
    if (!rc) {
        BIO *b = SSL_get_rbio(c.ssl);
        p->hsBytes = (long)(BIO_number_read(b) + BIO_number_written(b));
        size_t sent;
        rc = write_all(&c, data, (size_t)len, &sent, timeout);
    }
    double t2 = now_ms();
    unsigned char buf[READ_CHUNK];
    for (int got = 0; !rc && got < len;) {
        int r = SSL_read(c.ssl, buf, sizeof buf);
        if (r > 0) {
            got += r;
        } else if (SSL_get_error(c.ssl, r) == SSL_ERROR_WANT_READ) {
            rc = fail(SMF_SERVER_RESPONSE_TIMEOUT, "%d of %d bytes came back within %d ms", got,
                      len, timeout);
        } else {
            rc = ssl_err(&c, r, "receive");
        }
    }
    double t3 = now_ms();
    if (!rc) {
        p->connect = t1 - t0;
        p->send = t2 - t1;
        p->recv = t3 - t2;
        SSL_shutdown(c.ssl);
    }
    conn_drop(&c);
    SSL_CTX_free(c.ctx);
    free(data);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLConnectTest
  (JNIEnv *env, jobject self, jstring host, jint port, jint timeout, jint dataLen, jboolean useGm)
{
    if (useGm) return fail(ERROR_SSL_VERSION_PARAM, "GM TLS is not offered by OpenSSL 3.0");
    probe_t p;
    char *h = js_str(env, host);
    int rc = probe(h, port, timeout, dataLen, &p);
    free(h);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1SSLSpeedTest
  (JNIEnv *env, jobject self, jstring host, jint port, jint timeout, jint dataLen, jint flag,
   jobject ms, jobject speed)
{
    if (flag != SpeedTestFlag_TEST_ALL && flag != SpeedTestFlag_TEST_FIRST
        && flag != SpeedTestFlag_TEST_TRANS && flag != SpeedTestFlag_TEST_RECV)
        return fail(ERROR_PARAM, "unknown SpeedTestFlag %d", flag);
    if (dataLen <= 0) return fail(ERROR_PARAM, "bad data length %d", dataLen);
    probe_t p;
    char *h = js_str(env, host);
    int rc = probe(h, port, timeout, dataLen, &p);
    free(h);
    if (rc) return rc;
    /* the time of the part named, and the bytes it moved per second */
    double t = flag == SpeedTestFlag_TEST_FIRST ? p.connect
             : flag == SpeedTestFlag_TEST_TRANS ? p.send
             : flag == SpeedTestFlag_TEST_RECV ? p.recv : p.connect + p.send + p.recv;
    double bytes = flag == SpeedTestFlag_TEST_FIRST ? p.hsBytes
                 : flag == SpeedTestFlag_TEST_ALL ? p.hsBytes + 2.0 * dataLen : dataLen;
    out_double(env, ms, t);
    out_double(env, speed, t > 0 ? bytes * 1000.0 / t : 0);
    return 0;
}
