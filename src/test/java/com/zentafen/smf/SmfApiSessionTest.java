/*
 * Drives the SmfApi session layer. It covers opening and closing contexts, reapplying the PIN
 * retry policy, and finding an installed certificate by subject or serial. It also runs the
 * offline cycle of enroll, update, renew and install. Before each test, setUp stores a
 * configuration through initConfig, and the later initialize calls take the certificate directory,
 * retry limit and expiry window from it. install has the test PKI sign a request the API produced
 * and installs the result.
 */
package com.zentafen.smf;

import static org.junit.Assert.*;

import com.zentafen.smf.api.SmfApi;
import com.zentafen.smf.constant.CertItemName;
import com.zentafen.smf.constant.CertStatus;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.constant.LocalOnly;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.user.UserConfig;
import static com.zentafen.smf.CertMgrOfflineTest.x509;

import java.io.File;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmfApiSessionTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    String dir;
    TestPki pki;
    SmfApi api = new SmfApi();

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder("certs").getPath();
        pki = new TestPki(tmp.newFolder("pki"));
        config(5);
    }

    void config(int retries) {
        config(retries, 10);
    }

    /**
     * Tests call this again partway through to change the limits, then reapply them or read state
     * under the new values.
     */
    void config(int retries, int expiredDays) {
        UserConfig cfg = new UserConfig("cfg");
        cfg.setCertDir(dir);
        cfg.setPinRetryCount(retries);
        cfg.setCertExpiredDays(expiredDays);
        assertEquals(0, api.initConfig(cfg).getCode());
    }

    String install(SmfApiResult req, String name) {
        assertEquals(req.getMessage(), 0, req.getCode());
        String cert = pki.sign(new String(req.getCertRequest()), name);
        assertEquals(0, api.certInstallOffline(cert).getCode());
        return cert;
    }

    @Test
    public void initializeFamily() {
        // initializeEx and initializeTidUid are given a directory, while initialize and
        // initializeOffline use the configured one; each must leave a devid file in a folder named
        // after its user.
        String other = tmp.getRoot().getPath() + "/other";
        assertEquals(0, api.initialize("u1", "http://ca.local").getCode());
        assertEquals(0, api.initializeEx("u2", "http://ca.local", other, "dfk").getCode());
        assertEquals(0, api.initializeTidUid("t", "u3", "http://ca.local", other, "dfk").getCode());
        assertEquals(0, api.initializeOffline("u4", null).getCode());
        assertNotNull(api.getCtx());
        for (String f : new String[] {dir + "/u1", other + "/u2", other + "/u3", dir + "/u4"}) {
            assertTrue(f, new File(f, "devid").isFile());
        }
        // A second uninitialize reports ERROR_SMF_UNINIT; an empty user or server URL is refused
        // with its own code.
        assertEquals(0, api.unInitialize().getCode());
        assertNull(api.getCtx());
        assertEquals(ErrorCode.ERROR_SMF_UNINIT.getCode(), api.unInitialize().getCode());
        assertEquals(ErrorCode.ERROR_PARAM_TID.getCode(), api.initialize("", "http://ca.local").getCode());
        assertEquals(ErrorCode.ERROR_URL_PARAM.getCode(), api.initialize("u1", "").getCode());
    }

    @Test
    public void initUserPolicyAppliesRetryLimit() {
        config(2);
        assertEquals(0, api.initializeOffline("pol", null).getCode());
        assertEquals(0, api.certEnrollOffline("123456", "CN=pol").getCode());
        // With a limit of 2, one wrong PIN leaves 1 try; after raising the limit to 4 and calling
        // initUserPolicy, a correct PIN resets the count to 4 and a wrong one leaves 3.
        assertEquals(1, api.verifyPin("bad").getRetryCount());
        config(4);
        assertEquals(0, api.initUserPolicy().getCode());
        assertEquals(4, api.verifyPin("123456").getRetryCount());
        assertEquals(3, api.verifyPin("bad").getRetryCount());
        api.setCtx(null);
        assertEquals(ErrorCode.ERROR_SMF_UNINIT.getCode(), api.initUserPolicy().getCode());
    }

    @Test
    public void offInitByFindCert() throws Exception {
        assertEquals(0, api.initializeOfflineEx("bob", null, dir, null).getCode());
        String cert = install(api.certEnrollOffline("bobpin", "CN=bob,O=org"), "bob");
        assertEquals(0, api.initializeOfflineEx("eve", null, dir, null).getCode());
        install(api.certEnrollOffline("evepin", "CN=eve,O=org"), "eve");
        String serial = CertMgrOfflineTest.cid(cert);
        // Each search must pick the first user's certificate, as the PIN check proves: a serial
        // with a leading zero still matches, and so does the DN in either attribute order.
        Object[][] finds = {{CertItemName.CERT_INFO_SUBJECT_CN, "bob"}, {CertItemName.CERT_INFO_SERIALNUMBER, "0" + serial},
                {CertItemName.CERT_INFO_SUBJECT_DN, "CN=bob,O=org"}, {CertItemName.CERT_INFO_SUBJECT_DN, "O=org,CN=bob"}};
        for (Object[] f : finds) {
            SmfApiResult r = api.offInitByFindCert(dir, (CertItemName) f[0], (String) f[1]);
            assertEquals(0, r.getCode());
            assertEquals(CertStatus.CERT_ST_EXIST, r.getCertStatus());
            assertEquals(0, api.verifyPin("bobpin").getCode());
        }
        assertEquals(ErrorCode.ERROR_CERT_UNFIND.getCode(),
                api.offInitByFindCert(dir, CertItemName.CERT_INFO_SUBJECT_CN, "carol").getCode());
    }

    @Test
    public void updateAndRenewOffline() throws Exception {
        assertEquals(0, api.initializeOfflineEx("upd", null, dir, null).getCode());
        // Update needs an existing key pair; the updated certificate keeps the key and subject,
        // while renewal brings a new key.
        assertEquals(ErrorCode.ERROR_KEYPAIR_NOT_FOUND.getCode(), api.certUpdateOffline().getCode());
        String first = install(api.certEnrollOffline("123456", "CN=upd"), "first");
        String updated = install(api.certUpdateOffline(), "updated");
        assertEquals(x509(first).getPublicKey(), x509(updated).getPublicKey());
        assertEquals("CN=upd", x509(updated).getSubjectX500Principal().getName());
        SmfApiResult renew = api.certRenewOffline();
        // After the renewal request is made, the current certificate can still be reinstalled
        // before the renewed one goes in; afterwards the first certificate, whose key differs, is
        // refused.
        assertEquals(0, api.certInstallOffline(updated).getCode());
        String renewed = install(renew, "renewed");
        assertNotEquals(x509(first).getPublicKey(), x509(renewed).getPublicKey());
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(), api.certInstallOffline(first).getCode());
        assertEquals(CertStatus.CERT_ST_EXIST, api.certState(LocalOnly.LOCAL).getCertStatus());
        // Widening the expiry window from 10 to 40 days turns the same certificate's state to
        // CERT_ST_EXPIRED_SOON, so its remaining validity falls in that range.
        config(5, 40);
        assertEquals(CertStatus.CERT_ST_EXPIRED_SOON, api.certState(LocalOnly.LOCAL).getCertStatus());
    }
}
