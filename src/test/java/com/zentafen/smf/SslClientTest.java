/*
 * Tests the TLS client against an echo server that runs in this JVM on the loopback address. The
 * client is driven both through the SslClient factory and through SmfApi's context-handle calls.
 * serve builds the server from the test PKI, accepts on a daemon thread and echoes each connection
 * on its own thread. Each socket that completes a handshake goes into the accepted queue that peer
 * takes from, and every byte the server reads is counted in received. The tests cover connecting
 * with and without a client certificate, checking the server certificate, error codes, the connect
 * and speed tests, and non-blocking and adopted sockets.
 */
package com.zentafen.smf;

import static org.junit.Assert.*;

import com.zentafen.smf.api.SmfApi;
import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.api.ssl.SslClient;
import com.zentafen.smf.client.CertMgrClientFactory;
import com.zentafen.smf.client.SslClientFactory;
import com.zentafen.smf.constant.CertMgrType;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.constant.SpeedTestFlag;
import com.zentafen.smf.constant.UserOption;
import com.zentafen.smf.exception.SmfException;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.cert.CertMgrResponse;
import com.zentafen.smf.model.response.ssl.SslResponse;
import java.io.*;
import java.net.*;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class SslClientTest {
    private static final String HOST = "127.0.0.1";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public Timeout timeout = Timeout.seconds(30);
    private TestPki pki;
    private SSLServerSocket server;
    /**
     * Server-side sockets, queued only after their handshake completes.
     */
    private final BlockingQueue<SSLSocket> accepted = new LinkedBlockingQueue<>();
    /**
     * Total bytes the echo server has read across every connection in one test.
     */
    private final AtomicLong received = new AtomicLong();
    private final SmfApi api = new SmfApi();

    @Before
    public void setUp() throws Exception {
        pki = new TestPki(tmp.newFolder("pki"));
        pki.keyAndCert("server", "/CN=localhost", "rsa:2048");
    }

    @After
    public void tearDown() throws IOException {
        if (server != null) server.close();
    }

    /** A TLS echo server on an ephemeral port; it trusts the test CA for client certificates. */
    private int serve(boolean needClientAuth) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(pki.pfx("server", "pw")), "pw".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "pw".toCharArray());
        // An in-memory trust store holding only the test CA, used to check client certificates
        // when they are required.
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        try (InputStream in = new FileInputStream(pki.path("ca.crt"))) {
            ts.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 asks for a free ephemeral port on the loopback address with a backlog of 50; the
        // real port is returned for the client.
        server = (SSLServerSocket) sc.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(HOST));
        server.setNeedClientAuth(needClientAuth);
        // The accept loop ends when tearDown closes the server socket: accept then throws and
        // daemon swallows the exception.
        daemon(() -> {
            while (!server.isClosed()) {
                SSLSocket s = (SSLSocket) server.accept();
                daemon(() -> echo(s));
            }
        });
        return server.getLocalPort();
    }

    interface Job { void run() throws Exception; }

    /**
     * Daemon threads do not keep the JVM alive after a test, and any exception, such as a failed
     * handshake or a closed socket, just ends the thread.
     */
    private static void daemon(Job j) {
        Thread t = new Thread(() -> {
            try { j.run(); } catch (Exception ignored) { }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Finishing the handshake before queuing keeps failed handshakes out of peer; each chunk read
     * is counted, echoed and flushed at once until read returns -1 at end of stream.
     */
    private void echo(SSLSocket s) throws IOException {
        try (SSLSocket c = s) {
            c.startHandshake();
            accepted.add(c);
            byte[] b = new byte[32768];
            for (int n; (n = c.getInputStream().read(b)) > 0; ) {
                received.addAndGet(n);
                c.getOutputStream().write(b, 0, n);
                c.getOutputStream().flush();
            }
        }
    }

    private SSLSocket peer() throws InterruptedException {
        // Waits up to 3 seconds for the next handshaken connection.
        SSLSocket s = accepted.poll(3, TimeUnit.SECONDS);
        assertNotNull("the server saw no handshake", s);
        return s;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        // Seeding with the length makes the data repeat between runs.
        new Random(n).nextBytes(b);
        return b;
    }

    private CertMgrClient device(String user) throws IOException {
        UserConfig cfg = new UserConfig(user);
        cfg.setCertDir(tmp.newFolder("certs").getPath());
        CertMgrClient c = CertMgrClientFactory.getInstance(CertMgrType.CERT_MGR_OFFLINE);
        assertEquals(0, c.initSmf(cfg).getCode());
        return c;
    }

    private static int code(ErrorCode e) {
        return e.getCode();
    }

    @Test
    public void clientWithoutCertificateEchoesAndJoinsALongReply() throws Exception {
        int port = serve(false);
        // The cast picks the CertMgrClient overload over the String one; null means no certificate
        // manager.
        SslClient c = SslClientFactory.getInstance((CertMgrClient) null);
        SslResponse r = c.sslConnect(HOST, port, 3000, false);
        assertEquals(r.getMsg(), 0, r.getCode());
        SSLSocket p = peer();
        byte[] data = random(10000);
        // All 10000 bytes must come back from a single sslRecv, which joins the echoed pieces.
        assertEquals(data.length, c.sslSend(data).getSendLength());
        assertArrayEquals(data, c.sslRecv(3000).getReceiveMsg());
        // The expected address is the client's local endpoint, which is the port the server socket
        // sees as its remote port.
        assertEquals(HOST + ":" + p.getPort(), new String(c.sslGetClientAddress().getAddress()));
        assertEquals(r.getSocket(), c.sslGetSocket());
        assertTrue(c.sslGetSocket() > 0);
        assertEquals(0, c.releaseResource().getCode());
    }

    @Test
    public void recvWithNothingSentTimesOut() throws Exception {
        SslClient c = SslClientFactory.getInstance((CertMgrClient) null);
        assertEquals(0, c.sslConnect(HOST, serve(false), 3000, false).getCode());
        peer();
        try {
            c.sslRecv(300);
            fail();
        } catch (SmfException e) {
            assertEquals(code(ErrorCode.SMF_SERVER_RESPONSE_TIMEOUT), e.getCode());
        }
        c.releaseResource();
    }

    @Test
    public void clientPresentsTheDeviceCertificate() throws Exception {
        String dev = pki.keyAndCert("device", "/CN=ssl-device", "rsa:2048");
        CertMgrClient cm = device("ssl-user");
        assertEquals(0, cm.importSignPfx(pki.pfx("device", "pfx-pass"), "pfx-pass".getBytes()).getCode());
        int port = serve(true);
        SslClient without = SslClientFactory.getInstance(cm);
        // The server now requires a client certificate. With false nothing is presented and the
        // handshake fails with ERROR_SSL_CONNECT. Opened by user name with true, the client sends
        // the imported device certificate, and the server sees it as the first peer certificate.
        assertEquals(code(ErrorCode.ERROR_SSL_CONNECT), without.sslConnect(HOST, port, 3000, false).getCode());
        without.releaseResource();
        SslClient c = SslClientFactory.getInstance("ssl-user");
        assertEquals(0, c.sslConnect(HOST, port, 3000, true).getCode());
        assertArrayEquals(TestPki.b64(dev), peer().getSession().getPeerCertificates()[0].getEncoded());
        c.sslSend("ping".getBytes());
        assertEquals("ping", new String(c.sslRecv(3000).getReceiveMsg()));
        c.releaseResource();
        cm.releaseResource();
    }

    @Test
    public void serverCertificateCheckFollowsTheSessionOptions() throws Exception {
        int port = serve(false);
        CertMgrClient cm = device("ssl-verify");
        // With server checking on and the test CA file as the chain, the connect succeeds.
        cm.setOption(UserOption.SMF_VERIFY_SERVER_CERT, true).setOption(UserOption.SMF_CERTCHAIN_DIR, pki.path("ca.crt"));
        SslClient ok = SslClientFactory.getInstance(cm);
        assertEquals(0, ok.sslConnect(HOST, port, 3000, false).getCode());
        ok.releaseResource();

        TestPki other = new TestPki(tmp.newFolder("other"));
        // Pointing the chain at a separate test PKI folder makes the server certificate fail
        // verification.
        cm.setOption(UserOption.SMF_CERTCHAIN_DIR, other.dir.getPath());
        SslClient bad = SslClientFactory.getInstance(cm);
        assertEquals(code(ErrorCode.SMF_SERVER_SITECERT_VERIFY_FAILED), bad.sslConnect(HOST, port, 3000, false).getCode());
        bad.releaseResource();
        cm.releaseResource();
    }

    @Test
    public void connectionAndCertificateErrors() throws Exception {
        int closed;
        // Binding and then closing at once leaves a local port with no listener, so connections to
        // it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            closed = s.getLocalPort();
        }
        try {
            // Through SslClient a connect failure is thrown as SmfException; through SmfApi the
            // same code comes back in the result.
            SslClientFactory.getInstance((CertMgrClient) null).sslConnect(HOST, closed, 1000, false);
            fail();
        } catch (SmfException e) {
            assertEquals(code(ErrorCode.SMF_SERVER_CONNECT_ERROR), e.getCode());
        }
        byte[] sctx = api.sslNew().getSctx();
        assertEquals(code(ErrorCode.SMF_SERVER_CONNECT_ERROR), api.sslConnect(sctx, HOST, closed, 1000).getCode());
        // After the failed connect, a receive reports ERROR_SSL_DISCONNECTED; the first free
        // succeeds, and a second free of the same handle gives ERROR_SSL_CTX_ERR, as a null handle
        // does.
        assertEquals(code(ErrorCode.ERROR_SSL_DISCONNECTED), api.sslRecv(sctx).getCode());
        assertEquals(0, api.sslFree(sctx).getCode());
        assertEquals(code(ErrorCode.ERROR_SSL_CTX_ERR), api.sslFree(sctx).getCode());
        assertEquals(code(ErrorCode.ERROR_SSL_CTX_ERR), api.sslSend(null, new byte[1]).getCode());

        int port = serve(false);
        // Asking for a client certificate with no manager gives ERROR_SMF_UNINIT, and with a
        // manager holding no certificate gives ERROR_CERT_UNFIND.
        assertEquals(code(ErrorCode.ERROR_SMF_UNINIT),
                SslClientFactory.getInstance((CertMgrClient) null).sslConnect(HOST, port, 3000, true).getCode());
        CertMgrClient cm = device("ssl-nocert");
        assertEquals(code(ErrorCode.ERROR_CERT_UNFIND),
                SslClientFactory.getInstance(cm).sslConnect(HOST, port, 3000, true).getCode());
        cm.releaseResource();
    }

    @Test
    public void connectTestAndSpeedTest() throws Exception {
        int port = serve(false);
        CertMgrClient cm = CertMgrClientFactory.getInstance(CertMgrType.CERT_MGR_OFFLINE);
        // The connect test sends 5000 bytes, all of which the server counts; with the last
        // argument true it is refused with ERROR_SSL_VERSION_PARAM.
        assertEquals(0, cm.SSLConnectTest(HOST, port, 3000, 5000, false).getCode());
        assertEquals(5000, received.get());
        assertEquals(code(ErrorCode.ERROR_SSL_VERSION_PARAM), cm.SSLConnectTest(HOST, port, 3000, 5000, true).getCode());
        // Every flag must succeed with positive time and speed; for TEST_TRANS and TEST_RECV,
        // speed times time over 1000 must equal 20000 within 1, e.g. 40000 * 500 / 1000 = 20000.
        for (SpeedTestFlag f : SpeedTestFlag.values()) {
            CertMgrResponse r = cm.sslSpeedTest(HOST, port, 3000, 20000, f);
            assertEquals(f.name(), 0, r.getCode());
            assertTrue(f.name(), r.getSpeedTimes() > 0 && r.getSpeed() > 0);
            if (f == SpeedTestFlag.TEST_TRANS || f == SpeedTestFlag.TEST_RECV) {
                assertEquals(20000, r.getSpeed() * r.getSpeedTimes() / 1000, 1);
            }
        }
        // The total is 5000 from the connect test plus 20000 four times over from the speed runs,
        // leaving nothing for the refused call.
        assertEquals(5000 + 4 * 20000, received.get());
    }

    private static int fd(SocketChannel ch) throws Exception {
        // Reads the native descriptor through the channel class's non-public getFDVal method, so
        // the same socket can be handed to the native layer.
        java.lang.reflect.Method m = ch.getClass().getDeclaredMethod("getFDVal");
        m.setAccessible(true);
        return (Integer) m.invoke(ch);
    }

    /** Reads until n bytes came, going on after SSL_ERROR_WANT_READ (2) on a non-blocking socket. */
    private byte[] recv(byte[] sctx, int n) throws InterruptedException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 3000;
        // Stops once n bytes are collected or 3 seconds pass; code 2 means no data yet, so it
        // sleeps 5 ms and retries, and any other code but 0 fails the test.
        while (os.size() < n && System.currentTimeMillis() < end) {
            SmfApiResult r = api.sslRecv(sctx);
            if (r.getCode() == 2) Thread.sleep(5);
            else assertEquals(0, r.getCode());
            if (r.getCode() == 0) os.write(r.getReceiveMsg(), 0, r.getReceiveMsg().length);
        }
        return os.toByteArray();
    }

    @Test
    public void smfApiConnectPendingAsynAndSetSocket() throws Exception {
        int port = serve(false);
        byte[] data = random(10000);
        byte[] a = api.sslNew().getSctx();
        assertEquals(0, api.sslConnect(a, HOST, port, 3000).getCode());
        api.sslSend(a, data);
        // A first read shorter than the 10000 echoed bytes leaves the rest for sslPending, which
        // reports it as its code: a 4000-byte read leaves 6000.
        byte[] first = api.sslRecv(a).getReceiveMsg();
        assertTrue(first.length < data.length);
        assertEquals(data.length - first.length, api.sslPending(a).getCode());

        // A plain TCP connection in non-blocking mode is handed over by descriptor; with nothing
        // sent yet, a receive returns 2 rather than blocking.
        SocketChannel nb = SocketChannel.open(new InetSocketAddress(HOST, port));
        nb.configureBlocking(false);
        byte[] b = api.sslNew().getSctx();
        assertEquals(0, api.sslConnectAsynSocket(b, fd(nb)).getCode());
        assertEquals(2, api.sslRecv(b).getCode());
        assertEquals(10000, api.sslSend(b, data).getSendLength());
        assertArrayEquals(data, recv(b, data.length));

        // A blocking channel adopted through sslSetSocket keeps its descriptor, as sslGetSocket
        // reports, and carries the 19-byte string both ways.
        SocketChannel plain = SocketChannel.open(new InetSocketAddress(HOST, port));
        byte[] c = api.sslNew().getSctx();
        assertEquals(0, api.sslSetSocket(c, fd(plain)).getCode());
        assertEquals(fd(plain), api.sslGetSocket(c).getSocket());
        api.sslSend(c, "over the set socket".getBytes());
        assertEquals("over the set socket", new String(recv(c, 19)));

        // After each handle is shut down and freed, both descriptors still exist under
        // /proc/self/fd, so neither call closed the test's sockets, which the test then closes
        // itself.
        for (byte[] s : Arrays.asList(a, b, c)) {
            assertEquals(0, api.sslShutdown(s).getCode());
            assertEquals(0, api.sslFree(s).getCode());
        }
        assertTrue(new File("/proc/self/fd/" + fd(nb)).exists() && new File("/proc/self/fd/" + fd(plain)).exists());
        nb.close();
        plain.close();
    }
}
