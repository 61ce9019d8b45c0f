/*
 * Runs the offline certificate manager end to end against files in a per-test temporary folder.
 * Each test gets an initialised client from client(), then drives enrolment, installation, PIN
 * handling, listing and reset, and asserts on response codes and cert statuses. enrolAndInstall
 * passes the client's certificate request to the TestPki helper and installs the signed result, so
 * it needs a client that client() has already initialised. cid rebuilds the hex serial form that
 * appears in the client's JSON listings, so tests can match entries as text. All client state
 * lives on disk under certDir.
 */
package com.zentafen.smf;

import static org.junit.Assert.*;

import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.client.CertMgrClientFactory;
import com.zentafen.smf.constant.*;
import com.zentafen.smf.exception.SmfException;
import com.zentafen.smf.model.config.cert.CertMgrConfig;
import com.zentafen.smf.model.config.cert.OfflineCertMgrConfig;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.cert.CertMgrResponse;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertMgrOfflineTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so certificates, logs
     * and PKI files never carry over from one test to the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Six characters; offlineRefusals shows a five-character PIN fails with ERROR_PIN_LEN, and
     * pinRules shows "abc" fails the same way.
     */
    static final String PIN = "123456";
    /**
     * Handed to every client as its cert directory; initFindAndRelease shows init creates a
     * subfolder named after the user inside it.
     */
    File certDir;
    TestPki pki;

    @Before
    public void setUp() throws Exception {
        certDir = tmp.newFolder("certs");
        pki = new TestPki(tmp.newFolder("pki"));
    }

    /**
     * Decodes the base64 text with TestPki.b64 and parses the bytes with the JDK X.509 factory, so
     * tests can compare subjects, serials and public keys.
     */
    static X509Certificate x509(String b64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(TestPki.b64(b64)));
    }

    /**
     * BigInteger.toString(16) drops leading zeros, so an odd-length result gets one "0" prepended:
     * serial 4095 gives "FFF" and then "0FFF", while 255 stays "FF".
     */
    static String cid(String b64) throws Exception {
        String h = x509(b64).getSerialNumber().toString(16).toUpperCase();
        return h.length() % 2 == 0 ? h : "0" + h;
    }

    /**
     * The DFK is "root-key-" plus the user name, and pinRules depends on that exact value to
     * unlock. retries sets the PIN attempt count that verifyPin reports. The server message
     * becomes the assertion text, so a failed init shows why it failed.
     */
    CertMgrClient client(String user, int retries) {
        UserConfig cfg = new UserConfig(user);
        cfg.setCertDir(certDir.getPath());
        cfg.setDevDfk("root-key-" + user);
        cfg.setLogDir(tmp.getRoot().getPath() + "/log");
        cfg.setPinRetryCount(retries);
        cfg.setCertExpiredDays(10);
        CertMgrClient c = CertMgrClientFactory.getInstance(CertMgrType.CERT_MGR_OFFLINE);
        CertMgrResponse r = c.initSmf(cfg);
        assertEquals(r.getMsg(), 0, r.getCode());
        return c;
    }

    /** enrols offline with the DN, has the test CA sign the request and installs it */
    String enrolAndInstall(CertMgrClient c, String dn) {
        // The response must carry code 0 and a certificate request before anything is signed.
        CertMgrResponse r = c.certMgr(new OfflineCertMgrConfig(PIN, dn));
        assertEquals(r.getMsg(), 0, r.getCode());
        // Every non-word character is stripped from the DN to form the name argument, e.g.
        // "CN=alice,O=org,C=CN" becomes "CNaliceOorgCCN".
        String cert = pki.sign(new String(r.getCertReq()), dn.replaceAll("\\W", ""));
        assertEquals(0, c.certInstallOffline(cert).getCode());
        return cert;
    }

    /**
     * Before any enrolment the status is CERT_ST_NOT_EXIST, yet the user folder already exists.
     * The factory finds the client by user id only until releaseResource. After release, calls
     * report ERROR_SMF_UNINIT.
     */
    @Test
    public void initFindAndRelease() {
        CertMgrClient c = client("ann", 5);
        assertEquals(CertStatus.CERT_ST_NOT_EXIST, c.getResponse().getCertStatus());
        assertTrue(new File(certDir, "ann").isDirectory());
        assertSame(c, CertMgrClientFactory.getInstance("ann"));
        assertEquals(0, c.releaseResource().getCode());
        assertEquals(ErrorCode.ERROR_SMF_UNINIT.getCode(), c.certLocalState().getCode());
        // Lookup must throw both for a released id and for one that was never initialised; fail()
        // runs only if getInstance returned normally.
        for (String id : new String[] {"ann", "nobody"}) {
            try {
                CertMgrClientFactory.getInstance(id);
                fail(id);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void offlineEnrolAndInstall() throws Exception {
        CertMgrClient c = client("alice", 5);
        String sign = enrolAndInstall(c, "CN=alice,O=org,C=CN");
        // getName() returns the RFC 2253 string, which the test expects with the RDNs in reverse
        // of the DN passed to enrolment.
        assertEquals("C=CN,O=org,CN=alice", x509(sign).getSubjectX500Principal().getName());
        assertEquals(CertStatus.CERT_ST_EXIST, c.certLocalState().getCertStatus());
        // An SM2 key and certificate from the helper; the key's PEM body goes in alongside the
        // sign cert through the three-argument certInstallOffline.
        String enc = pki.keyAndCert("enc", "/CN=alice-enc", "SM2");
        String key = TestPki.pemBody(pki.read("enc.key"));
        assertEquals(0, c.certInstallOffline(sign, enc, key).getCode());
        // The listing is JSON text checked by substring, so these checks rely on key order, e.g.
        // "type":"sign" directly followed by "cid".
        String list = new String(c.certQueryAllLocal(new CertMgrConfig(CertOption.CERTMGR_QUERY_CERT_ALLLOCAL)).getCertList());
        assertTrue(list, list.contains("\"type\":\"sign\",\"cid\":\"" + cid(sign)));
        assertTrue(list, list.contains("\"type\":\"enc\"") && list.contains("\"subject\":\"CN=alice-enc\""));
    }

    @Test
    public void offlineRefusals() {
        CertMgrClient c = client("carl", 5);
        // Rules are checked in this order: PIN length first, then a DN without attribute form such
        // as "carl" gives ERROR_PARAM. Only a well-formed pair yields a request.
        assertEquals(ErrorCode.ERROR_PIN_LEN.getCode(), c.certMgr(new OfflineCertMgrConfig("12345", "CN=carl")).getCode());
        assertEquals(ErrorCode.ERROR_PARAM.getCode(), c.certMgr(new OfflineCertMgrConfig(PIN, "carl")).getCode());
        assertEquals(0, c.certMgr(new OfflineCertMgrConfig(PIN, "CN=carl")).getCode());
        String other = pki.keyAndCert("other", "/CN=carl", "rsa:2048");
        // This certificate comes from pki.keyAndCert rather than from the client's own request, so
        // installing it is refused as invalid.
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(), c.certInstallOffline(other).getCode());
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(), c.certInstallOffline("bm90IGEgY2VydA==").getCode());
        String enc = pki.keyAndCert("enc", "/CN=carl", "rsa:2048");
        String wrongKey = TestPki.pemBody(pki.read("other.key"));
        // A fresh request is taken right before signing, and the signed reply to it installs with
        // code 0.
        String sign = pki.sign(new String(c.certMgr(new OfflineCertMgrConfig(PIN, "CN=carl")).getCertReq()), "carl");
        assertEquals(0, c.certInstallOffline(sign).getCode());
        // The encryption cert is paired with the key from the "other" files, so the trio is
        // refused.
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(), c.certInstallOffline(sign, enc, wrongKey).getCode());
        // The refused install leaves the already installed sign cert in place.
        assertEquals(CertStatus.CERT_ST_EXIST, c.certLocalState().getCertStatus());
    }

    @Test
    public void delayRevokeAndUnsupported() throws Exception {
        CertMgrClient c = client("dora", 5);
        String first = enrolAndInstall(c, "CN=dora,O=org");
        CertMgrConfig delay = new CertMgrConfig(CertOption.CERTMGR_CERT_DELAY);
        delay.setPin(PIN);
        // With CERTMGR_CERT_DELAY and the PIN, the client issues a new request. The next assertion
        // shows the reissued cert keeps the original public key.
        String again = pki.sign(new String(c.certMgr(delay).getCertReq()), "delay");
        assertEquals(x509(first).getPublicKey(), x509(again).getPublicKey());
        assertEquals(0, c.certInstallOffline(again).getCode());
        CertMgrConfig revoke = new CertMgrConfig(CertOption.CERTMGR_CERT_REVOKE);
        revoke.setPin("654321");
        // A wrong PIN stops revocation at login and the certificate stays.
        assertEquals(ErrorCode.ERROR_USER_LOGIN.getCode(), c.certMgr(revoke).getCode());
        assertEquals(CertStatus.CERT_ST_EXIST, c.certLocalState().getCertStatus());
        revoke.setPin(PIN);
        // A successful revoke reports CERT_ST_NOT_EXIST and deletes the sign key file from the
        // user folder.
        assertEquals(CertStatus.CERT_ST_NOT_EXIST, c.certMgr(revoke).getCertStatus());
        assertFalse(new File(certDir, "dora/sign.key").exists());
        // Each option here is refused offline with ERR_NOT_SUPPORT_FUNC, even with no PIN or cid
        // set.
        for (CertOption op : new CertOption[] {CertOption.CERTMGR_CERT_REVOKE_BY_CID, CertOption.CERTMGR_CERT_REVOKE_BY_CIDS,
                CertOption.CERTMGR_UPDATE_CERTALIAS_BY_CID, CertOption.CERTMGR_QUERY_CERT_ALLENDPOINT}) {
            assertEquals(op.name(), ErrorCode.ERR_NOT_SUPPORT_FUNC.getCode(), c.certMgr(new CertMgrConfig(op)).getCode());
        }
    }

    @Test
    public void pinRules() {
        CertMgrClient c = client("pete", 3);
        // Before enrolment no key pair exists, so even the right PIN gives
        // ERROR_KEYPAIR_NOT_FOUND.
        assertEquals(ErrorCode.ERROR_KEYPAIR_NOT_FOUND.getCode(), c.verifyPin(PIN).getCode());
        enrolAndInstall(c, "CN=pete");
        // changePin checks the old PIN before the new PIN's length.
        assertEquals(ErrorCode.ERROR_USER_LOGIN.getCode(), c.changePin("000000", "abcdef").getCode());
        assertEquals(ErrorCode.ERROR_PIN_LEN.getCode(), c.changePin(PIN, "abc").getCode());
        assertEquals(0, c.changePin(PIN, "abcdef").getCode());
        CertMgrResponse r = c.verifyPin("wrong1");
        assertEquals(ErrorCode.ERROR_USER_LOGIN.getCode(), r.getCode());
        // With 3 retries, one miss leaves 2, and a correct PIN restores the count to 3.
        assertEquals(2, r.getRetryCount());
        assertEquals(3, c.verifyPin("abcdef").getRetryCount());
        // Three misses in a row bring the count to 0. That locks the store, and even the correct
        // PIN then returns ERROR_DEV_LOCK.
        for (int i = 0; i < 3; i++) r = c.verifyPin("wrong1");
        assertEquals(0, r.getRetryCount());
        assertEquals(CertStatus.CERT_ST_LOCKED, c.certLocalState().getCertStatus());
        assertEquals(ErrorCode.ERROR_DEV_LOCK.getCode(), c.verifyPin("abcdef").getCode());
        // Only the exact DFK set in client() unlocks. A different key, the DFK with one extra
        // character, and an empty string all give ERROR_UNLOCK_PIN.
        assertEquals(ErrorCode.ERROR_UNLOCK_PIN.getCode(), c.pinResetOffline("root-key-x", "fedcba").getCode());
        assertEquals(ErrorCode.ERROR_UNLOCK_PIN.getCode(), c.pinResetOffline("root-key-petx", "fedcba").getCode());
        assertEquals(ErrorCode.ERROR_UNLOCK_PIN.getCode(), c.pinResetOffline("", "fedcba").getCode());
        assertEquals(0, c.pinResetOffline("root-key-pete", "fedcba").getCode());
        // The reset sets the new PIN, restores the full retry count and returns the status to
        // CERT_ST_EXIST.
        assertEquals(3, c.verifyPin("fedcba").getRetryCount());
        assertEquals(CertStatus.CERT_ST_EXIST, c.certLocalState().getCertStatus());
    }

    @Test
    public void queryAllLocal() throws Exception {
        // Two users share certDir, so one listing must show both of them.
        String a = enrolAndInstall(client("qa", 5), "CN=qa");
        CertMgrClient b = client("qb", 5);
        String bc = enrolAndInstall(b, "CN=qb,O=org");
        CertMgrConfig q = new CertMgrConfig(CertOption.CERTMGR_QUERY_CERT_ALLLOCAL);
        // This call goes through certMgr without a cert dir, and the test expects it to equal the
        // explicit-directory query below.
        String viaMgr = new String(b.certMgr(q).getCertList());
        q.setCertDir(certDir.getPath());
        String list = new String(b.certQueryAllLocal(q).getCertList());
        assertEquals(list, viaMgr);
        // A qa entry must begin with user, then type, then cid in exactly that order.
        assertTrue(list, list.contains("{\"user\":\"qa\",\"type\":\"sign\",\"cid\":\"" + cid(a)));
        assertTrue(list, list.contains("\"user\":\"qb\"") && list.contains("\"subject\":\"CN=qb,O=org\""));
        q.setCertDir(tmp.getRoot().getPath() + "/none");
        // A directory that does not exist is refused with ERROR_PARAM rather than giving an empty
        // list.
        assertEquals(ErrorCode.ERROR_PARAM.getCode(), b.certQueryAllLocal(q).getCode());
    }

    @Test
    public void optionsInfoProxyVersion() throws Exception {
        CertMgrClient c = client("opt", 5);
        try {
            // SMF_TRACE_ID accepts only a string; an int throws SmfException with ERROR_PARAM
            // instead of returning a code.
            c.setOption(UserOption.SMF_TRACE_ID, 5);
            fail();
        } catch (SmfException e) {
            assertEquals(ErrorCode.ERROR_PARAM.getCode(), e.getCode());
        }
        // setOption returns the client, so calls can be chained.
        c.setOption(UserOption.SMF_TRACE_ID, "trace-42").setOption(UserOption.SMF_USEROPT_TIMEOUT, 9);
        assertEquals("trace-42", c.getInfo(UserInfo.SMF_TRACE_ID).to_string());
        assertEquals(tmp.getRoot().getPath() + "/log", c.getInfo(UserInfo.SMF_LOG_DIR).to_string());
        // The default device id reported by getInfo equals the contents of the devid file in the
        // user folder.
        assertEquals(new String(Files.readAllBytes(new File(certDir, "opt/devid").toPath())),
                c.getInfo(UserInfo.SMF_DEFAULT_DEVID).to_string());
        try {
            c.getInfo(UserInfo.NONE);
            fail();
        } catch (SmfException e) {
            assertEquals(ErrorCode.ERROR_PARAM.getCode(), e.getCode());
        }
        // The address must be host:port. Here 1080 is accepted, while a missing port, an empty
        // host, port 0, port 65536 and a non-numeric port are all refused.
        assertEquals(0, c.setProxyParam(ProxyProtocolType.SOCKS5, "proxy.local:1080").getCode());
        for (String bad : new String[] {"proxy.local", ":80", "h:0", "h:65536", "h:8x"}) {
            assertEquals(bad, ErrorCode.ERROR_PARAM.getCode(), c.setProxyParam(ProxyProtocolType.HTTP, bad).getCode());
        }
        // The version text is expected to name OpenSSL.
        assertTrue(c.getSdkVersion().getSdkVersion().contains("OpenSSL"));
    }

    @Test
    public void resetAllAndAllData() throws Exception {
        CertMgrClient c = client("rita", 5);
        enrolAndInstall(c, "CN=rita");
        // resetAll removes the user's certificates but keeps the devid file, which is all that
        // remains in the folder.
        assertEquals(CertStatus.CERT_ST_NOT_EXIST, c.resetAll().getCertStatus());
        assertArrayEquals(new String[] {"devid"}, new File(certDir, "rita").list());
        enrolAndInstall(c, "CN=rita");
        // resetAllData is static. It empties the whole cert directory and leaves this client
        // uninitialised.
        assertEquals(0, CertMgrClient.resetAllData().getCode());
        assertEquals(0, certDir.list().length);
        assertEquals(ErrorCode.ERROR_SMF_UNINIT.getCode(), c.certLocalState().getCode());
    }
}
