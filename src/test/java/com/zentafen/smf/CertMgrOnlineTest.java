/*
 * Runs the online, simple and SmfApi front ends against the certificate server at URL, with local
 * files in a per-test temporary folder. Tests register users, sign in with the one-time code that
 * initAuth returns, then enrol, delay, renew, re-alias, revoke and recover certificates, asserting
 * codes, statuses and the server listing. list turns the server's JSON listing into a map of cid
 * to alias, type, status and notAfter, and current picks the issued cid of a given type. Online
 * clients must complete signIn before certMgr calls. The simple client instead carries user and
 * password in every config.
 */
package com.zentafen.smf;

import static com.zentafen.smf.constant.CertOption.*;
import static com.zentafen.smf.constant.CertStatus.*;
import static com.zentafen.smf.constant.ErrorCode.*;
import static org.junit.Assert.*;

import com.zentafen.smf.api.SmfApi;
import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.client.CertMgrClientFactory;
import com.zentafen.smf.constant.*;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.auth.doauth.*;
import com.zentafen.smf.model.config.auth.initauth.*;
import com.zentafen.smf.model.config.cert.*;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.cert.CertMgrResponse;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertMgrOnlineTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * PIN is six digits; onlineLifeCycle shows "123" fails with ERROR_PIN_LEN.
     */
    private static final String URL = "https://certs.test", PWD = "S3cret!", PHONE = "13800000000", PIN = "123456";
    /**
     * The regex demands exactly this key order with no spaces, so list skips any entry written in
     * another layout without failing.
     */
    private static final Pattern ENTRY = Pattern.compile(
            "\\{\"cid\":\"(\\w+)\",\"alias\":\"([^\"]*)\",\"type\":\"(\\w+)\",\"status\":\"(\\w+)\",\"notAfter\":\"([^\"]+)\"}");

    /**
     * A blank URL makes initSmf return ERROR_URL_PARAM, as registerAndServerState checks.
     */
    private CertMgrResponse init(CertMgrClient c, String uid, String url) {
        UserConfig cfg = new UserConfig(uid);
        cfg.setCertServerUrl(url);
        cfg.setCertDir(tmp.getRoot().getPath());
        return c.initSmf(cfg);
    }

    private CertMgrClient registered(CertMgrType type, String uid) {
        CertMgrClient c = CertMgrClientFactory.getInstance(type);
        assertEquals(0, init(c, uid, URL).getCode());
        // Registration uses the shared password and phone, which signIn and SimpleCertMgrConfig
        // later rely on.
        assertEquals(0, c.RegisteUser(uid, PWD, PHONE, "natural").getCode());
        return c;
    }

    private static void signIn(CertMgrClient c, String uid) {
        // The auth response from initAuth is used as the code itself; signInWith shows it is six
        // digits and works only once.
        String code = new String(c.initAuth(new PwdInitAuthConfig(uid)).getAuthResp());
        assertEquals(0, c.doAuth(new PwdDoAuthConfig(uid, PWD, code)).getCode());
    }

    private static CertMgrConfig on(CertOption o) {
        // Builds an online config with the shared PIN and the given option.
        CertMgrConfig cfg = new OnlineCertMgrConfig(PIN);
        cfg.setCertOption(o);
        return cfg;
    }

    private static CertMgrConfig simple(String pin, CertOption o) {
        // The user is fixed to "dave", so this helper only works with the client registered in
        // simpleClientOneCallEach.
        CertMgrConfig cfg = new SimpleCertMgrConfig(pin, "dave", PWD);
        cfg.setCertOption(o);
        return cfg;
    }

    private SmfApi api(String uid) {
        String dir = tmp.getRoot().getPath();
        SmfApi api = new SmfApi();
        UserConfig cfg = new UserConfig(uid);
        cfg.setCertDir(dir);
        api.initConfig(cfg);
        // The local environment shares the temp root with initConfig, and uses a fixed DFK and a
        // null last argument.
        assertEquals(0, api.initLocalEnvInit(uid, URL, dir, "dfk", null).getCode());
        return api;
    }

    /** cid -> {alias, type, status, notAfter} from the server's list */
    private static Map<String, String[]> list(CertMgrResponse r) {
        // A non-zero code fails the test before any parsing happens.
        assertEquals(0, r.getCode());
        // LinkedHashMap keeps the server's order, so current returns the first issued match in
        // that order.
        Map<String, String[]> m = new LinkedHashMap<>();
        Matcher x = ENTRY.matcher(new String(r.getCertList()));
        while (x.find()) m.put(x.group(1), new String[]{x.group(2), x.group(3), x.group(4), x.group(5)});
        return m;
    }

    private static String current(Map<String, String[]> m, String type) {
        // Only status "issued" counts; once all certs of a type are revoked the result is null, as
        // simpleClientOneCallEach checks for "enc".
        for (Map.Entry<String, String[]> e : m.entrySet())
            if (e.getValue()[1].equals(type) && e.getValue()[2].equals("issued")) return e.getKey();
        return null;
    }

    private static String cert(SmfApi api) {
        return api.exportCertificate(CertType.SIGN).getB64Cert();
    }

    private static X509Certificate x509(String b64) throws Exception {
        // The server's certificates are plain base64 here, decoded with the JDK decoder instead of
        // the offline test's helper.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
    }

    @Test
    public void registerAndServerState() {
        CertMgrClient c = CertMgrClientFactory.getInstance(CertMgrType.CERT_MGR_ONLINE);
        // A blank URL is refused before any server call, and the client still initialises
        // afterwards with the real URL.
        assertEquals(ERROR_URL_PARAM.getCode(), init(c, "amy", "").getCode());
        assertEquals(0, init(c, "amy", URL).getCode());
        // The server reports CERT_ST_NOT_REGISTERED before registration and CERT_ST_TOBE_ISSUE
        // after it.
        assertEquals(CERT_ST_NOT_REGISTERED, c.certServerState().getCertStatus());
        assertEquals(0, c.RegisteUser("amy", PWD, PHONE, "natural").getCode());
        // Registering the same user again fails with the server's error, even with a different
        // password.
        assertEquals(ERROR_REQ_SERVER_RETURN.getCode(), c.RegisteUser("amy", "x", PHONE, "natural").getCode());
        // An empty password is refused locally as ERROR_PARAM_NULL.
        assertEquals(ERROR_PARAM_NULL.getCode(), c.RegisteUser("ann", "", PHONE, "natural").getCode());
        assertEquals(CERT_ST_TOBE_ISSUE, c.certServerState().getCertStatus());
    }

    private static void signInWith(CertMgrClient c, InitAuthConfig init, Function<String, DoAuthConfig> doCfg) {
        CertMgrResponse r = c.initAuth(init);
        assertEquals(0, r.getCode());
        String code = new String(r.getAuthResp());
        assertTrue(code, code.matches("\\d{6}"));
        // The wrong code changes only the last digit, +1 mod 10: "123459" becomes "123450", so it
        // always differs from the real code.
        String wrong = code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10);
        // A wrong code does not use up the real one, which still succeeds next. Reusing the real
        // code then gives SMF_PIC_CODE_EXPIRED.
        assertEquals(SMF_USER_AUTHCODE_ERROR.getCode(), c.doAuth(doCfg.apply(wrong)).getCode());
        assertEquals(0, c.doAuth(doCfg.apply(code)).getCode());
        assertEquals(SMF_PIC_CODE_EXPIRED.getCode(), c.doAuth(doCfg.apply(code)).getCode());
    }

    @Test
    public void signInWithEachAuthConfig() {
        CertMgrClient c = registered(CertMgrType.CERT_MGR_ONLINE, "bob");
        // Each init/do pair of auth configs must follow the same pattern of a wrong code, a right
        // code, then reuse.
        signInWith(c, new SmInitAuthConfig(PHONE), k -> new SmDoAuthConfig("bob", k));
        signInWith(c, new ThirdSmInitAuthConfig("bob", PHONE, "110101199001011234"), k -> new ThirdSmDoAuthConfig("bob", k));
        signInWith(c, new ThirdSmInitAuthWithVirtualUserConfig("bob", PHONE), k -> new ThirdSmDoAuthWithVirtualUserConfig("bob", k));
        signInWith(c, new PwdInitAuthConfig("bob"), k -> new PwdDoAuthConfig("bob", PWD, k));
        signInWith(c, new PwdInitAuthConfig("bob"), k -> {
            PwdDoAuthConfig p = new PwdDoAuthConfig("bob", PWD, k);
            p.setThirdAuth(true);
            return p;
        });
        String code = new String(c.initAuth(new PwdInitAuthConfig("bob")).getAuthResp());
        // A bad password is rejected even though the code is fresh.
        assertEquals(SMF_USER_OR_PASS_ERROR.getCode(), c.doAuth(new PwdDoAuthConfig("bob", "bad", code)).getCode());
        code = new String(c.initAuth(new PwdInitAuthConfig("nobody")).getAuthResp());
        // initAuth still hands out a code for an unknown user; only doAuth reports
        // SMF_USER_UNFIND.
        assertEquals(SMF_USER_UNFIND.getCode(), c.doAuth(new PwdDoAuthConfig("nobody", PWD, code)).getCode());
        assertEquals(ERROR_PARAM_NULL.getCode(), c.initAuth(new SmInitAuthConfig("")).getCode());
    }

    @Test
    public void onlineLifeCycle() throws Exception {
        CertMgrClient c = registered(CertMgrType.CERT_MGR_ONLINE, "carol");
        // certMgr before signIn fails with ERROR_USER_NOT_LOGIN.
        assertEquals(ERROR_USER_NOT_LOGIN.getCode(), c.certMgr(new OnlineCertMgrConfig(PIN)).getCode());
        signIn(c, "carol");
        assertEquals(ERROR_PIN_LEN.getCode(), c.certMgr(new OnlineCertMgrConfig("123")).getCode());
        assertEquals(0, c.certMgr(new OnlineCertMgrConfig(PIN)).getCode());
        // After enrolment the client holds the cert locally and the server marks it
        // CERT_ST_ISSUED. A second enrolment is then refused with SERVER_STATE_ERROR_TO_ISSUER.
        assertEquals(CERT_ST_EXIST, c.getResponse().getCertStatus());
        assertEquals(CERT_ST_ISSUED, c.certServerState().getCertStatus());
        assertEquals(SERVER_STATE_ERROR_TO_ISSUER.getCode(), c.certMgr(new OnlineCertMgrConfig(PIN)).getCode());

        // ca.crt is read from the temp root, and the sign cert must verify against its key.
        X509Certificate ca = x509(TestPki.pemBody(new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("ca.crt")))));
        X509Certificate sign = x509(c.exportSignCert().getSignCert());
        sign.verify(ca.getPublicKey());
        assertEquals("CN=carol", sign.getSubjectX500Principal().getName());
        Map<String, String[]> before = list(c.certMgr(on(CERTMGR_QUERY_CERT_ALLENDPOINT)));
        // The server lists the cid as the upper-case hex serial with no padding.
        assertEquals(sign.getSerialNumber().toString(16).toUpperCase(), current(before, "sign"));

        assertEquals(0, c.certMgr(on(CERTMGR_CERT_DELAY)).getCode());
        Map<String, String[]> after = list(c.certQueryAllEndpoint(new OnlineCertMgrConfig(PIN)));
        String s2 = current(after, "sign"), e2 = current(after, "enc");
        // After the delay the listing has four entries, the old sign cert is "revoked" and the new
        // sign cert's notAfter sorts later as a string.
        assertEquals(4, after.size());
        assertEquals("revoked", after.get(current(before, "sign"))[2]);
        assertTrue(after.get(s2)[3].compareTo(before.get(current(before, "sign"))[3]) > 0);
        // The delayed cert keeps the same public key, and getCid is upper-cased before it is
        // compared with the listing.
        assertEquals(sign.getPublicKey(), x509(c.exportSignCert().getSignCert()).getPublicKey());
        assertEquals(s2, c.getCid().getCertCid().toUpperCase());

        CertMgrConfig alias = on(CERTMGR_UPDATE_CERTALIAS_BY_CID);
        alias.setCertId(s2);
        alias.setCertAlias("work phone");
        assertEquals(0, c.certMgr(alias).getCode());
        assertEquals("work phone", list(c.certQueryAllEndpoint(alias)).get(s2)[0]);
        alias.setCertId("00AB");
        // An unknown cid yields SMF_COULDNOT_FIND_CERT.
        assertEquals(SMF_COULDNOT_FIND_CERT.getCode(), c.certMgr(alias).getCode());

        // Online pinReset sets the new PIN without the old one, and verifyPin accepts it at once.
        assertEquals(0, c.pinReset("654321").getCode());
        assertEquals(0, c.verifyPin("654321").getCode());

        CertMgrConfig byCid = on(CERTMGR_CERT_REVOKE_BY_CID);
        byCid.setCertId(e2);
        assertEquals(0, c.certMgr(byCid).getCode());
        // Revoking the same cid a second time fails with SERVER_STATE_ERROR_TO_REVOKE.
        assertEquals(SERVER_STATE_ERROR_TO_REVOKE.getCode(), c.certMgr(byCid).getCode());
        // setCertIds returns the config, so it can be chained.
        CertMgrResponse many = c.certMgr(on(CERTMGR_CERT_REVOKE_BY_CIDS)
                .setCertIds(new String[]{s2, "00AB"}));
        // One failing cid makes the whole batch report that error. revokeMessage still lists each
        // cid's own code in input order, including success for the first.
        assertEquals(SMF_COULDNOT_FIND_CERT.getCode(), many.getCode());
        assertEquals("[{\"cid\":\"" + s2 + "\",\"code\":0},{\"cid\":\"00AB\",\"code\":-333700102}]", many.getRevokeMessage());
        assertEquals(CERT_ST_CERT_REVOKED, c.certServerState().getCertStatus());

        // A new enrolment is accepted after revocation. A full revoke then removes the local cert,
        // and a later delay is refused.
        assertEquals(0, c.certMgr(new OnlineCertMgrConfig(PIN)).getCode());
        assertEquals(0, c.certMgr(on(CERTMGR_CERT_REVOKE)).getCode());
        assertEquals(CERT_ST_NOT_EXIST, c.getResponse().getCertStatus());
        assertEquals(CERT_ST_CERT_REVOKED, c.certServerState().getCertStatus());
        assertEquals(SERVER_STATE_ERROR_TO_POSTPONE.getCode(),
                c.certMgr(on(CERTMGR_CERT_DELAY)).getCode());
    }

    @Test
    public void simpleClientOneCallEach() {
        CertMgrClient c = registered(CertMgrType.CERT_MGR_SIMPLE, "dave");
        // Every simple config carries user and password, so a bad password fails the call itself.
        assertEquals(SMF_USER_OR_PASS_ERROR.getCode(), c.certMgr(new SimpleCertMgrConfig(PIN, "dave", "bad")).getCode());
        assertEquals(0, c.certMgr(new SimpleCertMgrConfig(PIN, "dave", PWD)).getCode());
        assertEquals(CERT_ST_EXIST, c.getResponse().getCertStatus());
        assertEquals(0, c.certMgr(simple(PIN, CERTMGR_CERT_DELAY)).getCode());
        // CERTMGR_CERT_UNLOCK with a new PIN sets that PIN, and verifyPin then accepts it.
        assertEquals(0, c.certMgr(simple("777777", CERTMGR_CERT_UNLOCK)).getCode());
        assertEquals(0, c.verifyPin("777777").getCode());

        // The token is cleared before each call, showing each simple call signs in again from its
        // config.
        assertEquals(0, c.clearAuthToken().getCode());
        Map<String, String[]> m = list(c.certMgr(simple(PIN, CERTMGR_QUERY_CERT_ALLENDPOINT)));
        // After the delay four entries are expected: the old pair and the new pair.
        assertEquals(4, m.size());
        c.clearAuthToken();
        CertMgrConfig cfg = simple(PIN, CERTMGR_UPDATE_CERTALIAS_BY_CID);
        cfg.setCertId(current(m, "sign"));
        cfg.setCertAlias("laptop");
        assertEquals(0, c.certMgr(cfg).getCode());
        c.clearAuthToken();
        cfg.setCertOption(CERTMGR_CERT_REVOKE_BY_CID);
        cfg.setCertId(current(m, "enc"));
        assertEquals(0, c.certMgr(cfg).getCode());
        m = list(c.certQueryAllEndpoint(cfg));
        // The alias set on the sign cert stays, and the encryption cert no longer counts as
        // issued.
        assertEquals("laptop", m.get(current(m, "sign"))[0]);
        assertNull(current(m, "enc"));
        assertEquals(0, c.certMgr(simple("777777", CERTMGR_CERT_REVOKE)).getCode());
        assertEquals(CERT_ST_CERT_REVOKED, c.certServerState().getCertStatus());
    }

    @Test
    public void clearAuthTokenAndExtraAuthData() {
        CertMgrClient c = registered(CertMgrType.CERT_MGR_ONLINE, "erin");
        signIn(c, "erin");
        // The auth data is exact JSON: password sign-in reports authType 4, and no code is left
        // pending.
        assertEquals("{\"user\":\"erin\",\"authType\":4,\"signedIn\":true,\"codePending\":false}", c.getExtraAuthData().getData());
        CertMgrConfig q = on(CERTMGR_QUERY_CERT_ALLENDPOINT);
        // A signed-in user with no certificates gets an empty JSON array.
        assertEquals("[]", new String(c.certMgr(q).getCertList()));
        assertEquals(0, c.clearAuthToken().getCode());
        assertTrue(c.getExtraAuthData().getData().contains("\"signedIn\":false"));
        // After clearAuthToken the session is gone, so certMgr needs a new sign-in.
        assertEquals(ERROR_USER_NOT_LOGIN.getCode(), c.certMgr(q).getCode());
    }

    @Test
    public void smfApiRenewUpdateInstallRecover() throws Exception {
        SmfApi api = api("fred");
        assertEquals(0, api.registerUser(URL, "fred", PWD, PHONE, "natural").getCode());
        // For password auth the second argument is base64 of "uid=fred".
        SmfApiResult init = api.initAuth(AuthType.PWD, Base64.getEncoder().encodeToString("uid=fred".getBytes()));
        assertEquals(0, api.doAuth("fred", PWD, new String(init.getAuthResp())).getCode());
        assertEquals(0, api.certEnroll(PIN).getCode());
        String oldB64 = cert(api), data = "c2lnbmVk";
        String p7 = api.signMessageEx(data, DigestType.SHA256, SignFlag.DETACHED).getSignedMsg();
        assertEquals(0, api.verifyMessageOnline(data, oldB64, p7).getCode());
        X509Certificate old = x509(oldB64);

        assertEquals(0, api.certRenew().getCode());
        // Renewal revokes the old cert, so a signature made with it now fails with
        // SMF_CERT_STATUS_ERROR.
        assertEquals(SMF_CERT_STATUS_ERROR.getCode(), api.verifyMessageOnline(data, oldB64, p7).getCode());
        X509Certificate renewed = x509(cert(api));
        assertNotEquals(old.getPublicKey(), renewed.getPublicKey());
        // The encryption serial is lower-case hex, unlike the upper-case form used in the online
        // listing.
        String signSn = api.getCid().getCertCid(), encSn = x509(api.exportCertificate(CertType.ENC).getB64Cert())
                .getSerialNumber().toString(16);

        assertEquals(0, api.certRevokeOffline().getCode());
        // After certRevokeOffline, certUpdate returns the same renewed cert and certInstall the
        // same sign cid.
        assertEquals(0, api.certUpdate().getCode());
        assertEquals(renewed, x509(cert(api)));
        api.certRevokeOffline();
        assertEquals(0, api.certInstall().getCode());
        assertEquals(signSn, api.getCid().getCertCid());

        api.certRevokeOffline();
        String oldSn = old.getSerialNumber().toString(16);
        // The second argument must be an encryption serial and the third an existing, unrevoked
        // cid. An unknown cid, a revoked serial and a sign serial in the encryption slot fail with
        // three different codes.
        assertEquals(SMF_COULDNOT_FIND_CERT.getCode(), api.certRecover("222222", encSn, "00AB").getCode());
        assertEquals(SMF_CERT_STATUS_ERROR.getCode(), api.certRecover("222222", encSn, oldSn).getCode());
        assertEquals(SMF_USER_CERTTYPE_ERROR.getCode(), api.certRecover("222222", signSn, signSn).getCode());
        assertEquals(0, api.certRecover("222222", encSn, signSn).getCode());
        // A successful recovery sets the PIN passed as the first argument, and new signatures
        // verify online.
        assertEquals(0, api.verifyPin("222222").getCode());
        p7 = api.signMessageEx(data, DigestType.SHA256, SignFlag.DETACHED).getSignedMsg();
        assertEquals(0, api.verifyMessageOnline(data, cert(api), p7).getCode());
    }

    @Test
    public void serverStateRules() {
        SmfApi api = api("gina");
        assertEquals(ERROR_URL_PARAM.getCode(), api.registerUser("", "hal", PWD, PHONE, "natural").getCode());
        assertEquals(0, api.registerUser(URL, "hal", PWD, PHONE, "natural").getCode());
        // Renewal without a sign-in gives ERROR_USER_NOT_LOGIN.
        assertEquals(ERROR_USER_NOT_LOGIN.getCode(), api.certRenew().getCode());
        // doAuth with no code issued by initAuth reports the code as expired.
        assertEquals(SMF_PIC_CODE_EXPIRED.getCode(), api.doAuth("hal", PWD, "123456").getCode());
        assertEquals(SMF_USER_UNFIND.getCode(),
                api.certFastMgr(CertMgrCmdType.INIT_AUTH, AuthType.PWD, "nobody", PWD, null, PIN).getCode());
        // With SM auth and these arguments, certFastMgr is refused as ERROR_PARAM, while the same
        // call with PWD succeeds.
        assertEquals(ERROR_PARAM.getCode(),
                api.certFastMgr(CertMgrCmdType.INIT_AUTH, AuthType.SM, "hal", PWD, null, PIN).getCode());
        assertEquals(0, api.certFastMgr(CertMgrCmdType.INIT_AUTH, AuthType.PWD, "hal", PWD, null, PIN).getCode());
        // certEnroll reports SMF_USER_UNFIND while "gina" is not yet registered.
        assertEquals(SMF_USER_UNFIND.getCode(), api.certEnroll(PIN).getCode());
        assertEquals(0, api.registerUser(URL, "gina", PWD, PHONE, "natural").getCode());
        // For a newly registered user with no certificate, each lifecycle call returns its own
        // SERVER_STATE_ERROR code.
        assertEquals(SERVER_STATE_ERROR_TO_POSTPONE.getCode(), api.certDelay().getCode());
        assertEquals(SERVER_STATE_ERROR_TO_RENEW.getCode(), api.certRenew().getCode());
        assertEquals(SERVER_STATE_ERROR_TO_INSTALL.getCode(), api.certUpdate().getCode());
        assertEquals(SERVER_STATE_ERROR_TO_REVOKE.getCode(), api.certRevoke().getCode());
        assertEquals(SERVER_STATE_ERROR_TO_UNBLOCK.getCode(), api.pinReset("654321").getCode());
        // An empty cid list is refused as ERROR_PARAM_CID.
        assertEquals(ERROR_PARAM_CID.getCode(), api.certRevokeByCids("").getCode());
    }
}
