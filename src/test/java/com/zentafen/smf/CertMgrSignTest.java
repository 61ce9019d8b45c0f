/*
 * Exercises the offline certificate manager against keys and PKCS#12 files made by a local test
 * PKI. It covers importing signing and encryption keys, exporting certificates and public keys,
 * and reading certificate fields. It also covers raw signatures in several digest and output
 * forms, attached and detached PKCS#7 messages, and the error codes for missing keys and bad
 * input. setUp gives each test fresh temporary folders, a newly initialized client and two new RSA
 * certificates, and most tests import both key files before checking. Where it can, the test
 * checks results outside the library: signatures through the JCA, messages through openssl cms,
 * and SM3 digests through openssl dgst.
 */
package com.zentafen.smf;

import static org.junit.Assert.*;

import com.zentafen.smf.api.SmfApi;
import com.zentafen.smf.api.algorithm.BasicAlgorithmClient;
import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.client.CertMgrClientFactory;
import com.zentafen.smf.constant.*;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.cert.SimpleCertMgrConfig;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.cert.CertMgrResponse;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertMgrSignTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Password for both generated PKCS#12 files; it has to match the "pfx-pass" given to pki.pfx,
     * and the error test shows a wrong one failing as ERROR_CERT_INVALID.
     */
    private static final byte[] PWD = "pfx-pass".getBytes(StandardCharsets.UTF_8);
    private static final String TEXT = "pay 100 to bob";
    /**
     * The client's signing calls take the payload Base64-encoded, so they receive this, while the
     * JCA and openssl checks work on the UTF-8 bytes of TEXT.
     */
    private static final String B64 = b64(TEXT.getBytes(StandardCharsets.UTF_8));

    private TestPki pki;
    private String certDir;
    private CertMgrClient client;
    private String signCert, encCert;

    @Before
    public void setUp() throws Exception {
        // The device folder is separate from the PKI folder, so the client's store and the test's
        // key material sit apart.
        pki = new TestPki(tmp.newFolder("pki"));
        certDir = tmp.newFolder("dev").getPath();
        UserConfig cfg = new UserConfig("alice");
        cfg.setCertDir(certDir);
        cfg.setCertExpiredDays(10);
        client = CertMgrClientFactory.getInstance(CertMgrType.CERT_MGR_OFFLINE);
        // initSmf must return 0 before any import; the error test relies on the client being
        // initialized but holding no keys.
        assertEquals(0, client.initSmf(cfg).getCode());
        // The returned strings are Base64 DER certificates, the same form the export calls return,
        // so they are compared with those results directly.
        signCert = pki.keyAndCert("sign", "/C=CN/O=Zentafen/OU=Dev/CN=Alice", "rsa:2048");
        encCert = pki.keyAndCert("enc", "/C=CN/O=Zentafen/CN=Alice Enc", "rsa:2048");
    }

    private void importBoth() {
        assertEquals(0, client.importSignAndEncPfx(pki.pfx("sign", "pfx-pass"), pki.pfx("enc", "pfx-pass"), PWD).getCode());
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static X509Certificate x509(String b64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
    }

    /**
     * Checks a raw signature with the JCA, using the certificate's public key and an algorithm
     * name such as SHA256withRSA.
     */
    private static boolean verifies(String alg, String cert, byte[] data, byte[] sig) throws Exception {
        Signature v = Signature.getInstance(alg);
        v.initVerify(x509(cert).getPublicKey());
        v.update(data);
        return v.verify(sig);
    }

    /** The DER DigestInfo {SM3, NULL; SM3 of data}, its digest made by the openssl command. */
    private byte[] sm3DigestInfo(byte[] data) throws Exception {
        // Writes the data to a file and has openssl write its binary SM3 digest to sm3.out in the
        // PKI folder.
        pki.run("dgst", "-sm3", "-binary", "-out", pki.path("sm3.out"), file("sm3.in", data).getPath());
        // A fixed 50-byte buffer: an 18-byte prefix, then 32 zero bytes holding the place of the
        // digest.
        byte[] info = {0x30, 0x30, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x81, 0x1c, (byte) 0xcf, 0x55, 0x01,
                (byte) 0x83, 0x11, 0x05, 0x00, 0x04, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Fills the placeholder with the 32-byte digest at offset 18.
        System.arraycopy(Files.readAllBytes(new File(pki.dir, "sm3.out").toPath()), 0, info, 18, 32);
        return info;
    }

    /** The signature opened with the certificate's RSA public key (PKCS#1 v1.5). */
    private static byte[] rsaOpen(String cert, byte[] sig) throws Exception {
        // With PKCS#1 v1.5 padding, decrypting with the public key strips the padding and returns
        // the block that was signed, so its DigestInfo can be inspected directly.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, x509(cert).getPublicKey());
        return c.doFinal(sig);
    }

    /** An SM3 PKCS#7 signature: SM3 DigestInfo in the signature, the content's SM3 in the message. */
    private void assertSm3Message(String p7) throws Exception {
        byte[] sig = Base64.getDecoder().decode(client.parseSignedMessage(p7, 0, SignDataItem.SIGNATURE).getData());
        byte[] info = sm3DigestInfo(TEXT.getBytes(StandardCharsets.UTF_8));
        // Only the 18-byte prefix of the opened signature is compared; its 32 digest bytes are not
        // matched against the content's SM3, which the next check looks for in the message
        // instead.
        assertArrayEquals(Arrays.copyOf(info, 18), Arrays.copyOf(rsaOpen(signCert, sig), 18));
        // ISO-8859-1 maps each byte to exactly one char, so contains works as a byte search: the
        // content's 32-byte SM3 must appear somewhere in the DER message.
        assertTrue(new String(Base64.getDecoder().decode(p7), StandardCharsets.ISO_8859_1)
                .contains(new String(info, 18, 32, StandardCharsets.ISO_8859_1)));
    }

    private File file(String name, byte[] data) throws Exception {
        File f = new File(pki.dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    private static String str(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    @Test
    public void importSignAndEncPfxAndExportBoth() throws Exception {
        importBoth();
        assertEquals(CertStatus.CERT_ST_EXIST, client.certLocalState().getCertStatus());
        CertMgrResponse r = client.exportSignAndEncCert();
        assertEquals(0, r.getCode());
        assertEquals(signCert, r.getSignCert());
        assertEquals(encCert, r.getEncCert());
        assertEquals(signCert, client.exportSignCert().getSignCert());
        assertEquals(encCert, client.exportCertByCertType(CertType.ENC).getEncCert());
    }

    @Test
    public void importSignPfxThenGetCid() throws Exception {
        assertEquals(0, client.importSignPfx(pki.pfx("sign", "pfx-pass"), PWD).getCode());
        CertMgrResponse r = client.getCid();
        assertEquals(0, r.getCode());
        // The CID is the serial number in hexadecimal: parsed in base 16 it must equal the
        // certificate's serial, so a CID of "1f" stands for serial 31.
        assertEquals(x509(signCert).getSerialNumber(), new BigInteger(r.getCertCid(), 16));
    }

    @Test
    public void importEncPfxKeepsEncKeyApart() throws Exception {
        assertEquals(0, client.importEncPfx(pki.pfx("enc", "pfx-pass"), PWD).getCode());
        // With only the encryption file imported, the encryption certificate exports while a
        // signing export reports ERROR_CERT_UNFIND, so the key is not filed as a signing key.
        assertEquals(encCert, client.exportCertByCertType(CertType.ENC).getEncCert());
        assertEquals(ErrorCode.ERROR_CERT_UNFIND.getCode(), client.exportSignCert().getCode());
    }

    @Test
    public void exportPublicKeyForms() throws Exception {
        importBoth();
        byte[] spki = x509(encCert).getPublicKey().getEncoded();
        assertEquals(b64(spki), client.exportPublicKey(CertType.ENC, PubkeyType.PUBKEY_DER).getEncPubkey());
        assertEquals(b64(x509(signCert).getPublicKey().getEncoded()),
                client.exportPublicKey(CertType.SIGN, PubkeyType.PUBKEY_IN_CERT).getSignPubkey());
        // PUBKEY_DER_RSA must be the bare PKCS#1 key: longer than 200 bytes, which rules out an
        // empty or cut result, and equal to the tail of the SubjectPublicKeyInfo, where the RSA
        // key sits in the closing bit string.
        byte[] pkcs1 = Base64.getDecoder().decode(
                client.exportPublicKey(CertType.ENC, PubkeyType.PUBKEY_DER_RSA).getEncPubkey());
        assertTrue(pkcs1.length > 200);
        assertArrayEquals(pkcs1, java.util.Arrays.copyOfRange(spki, spki.length - pkcs1.length, spki.length));
        // An SM2 form cannot be made from these RSA keys, so the request fails with
        // ERROR_EXPORT_PUBKEY.
        assertEquals(ErrorCode.ERROR_EXPORT_PUBKEY.getCode(),
                client.exportPublicKey(CertType.SIGN, PubkeyType.PUBKEY_EXPOSED_SM2).getCode());
    }

    @Test
    public void certInfoItemsOidAndDaysLeft() throws Exception {
        importBoth();
        // Item names are accepted as enum names and, as the issuer query shows, as their numeric
        // code in decimal text.
        assertEquals("Alice", client.getCertInfo(CertType.SIGN, "CERT_INFO_SUBJECT_CN").getCertInfo());
        assertEquals("Alice Enc", client.getCertInfo(CertType.ENC, "CERT_INFO_SUBJECT_CN").getCertInfo());
        assertEquals("Test CA", client.getCertInfo(CertType.SIGN,
                String.valueOf(CertItemName.CERT_INFO_ISSUER_CN.getCode())).getCertInfo());
        // The subject DN comes back in the order the subject was given, with comma and space
        // between attributes.
        assertEquals("C=CN, O=Zentafen, OU=Dev, CN=Alice",
                client.getCertInfo(CertType.SIGN, "CERT_INFO_SUBJECT_DN").getCertInfo());
        assertEquals(signCert, client.getCertInfo(CertType.SIGN, "CERT_INFO_BODY_BASE64").getCertInfo());
        assertEquals("Zentafen", client.getCertInfoByOid(CertType.SIGN, "2.5.4.10").getCertInfo());
        assertEquals("Dev", client.getCertInfoByOid(CertType.SIGN, "2.5.4.11").getCertInfo());
        // Days left are computed as notAfter minus now in milliseconds, divided by 86,400,000; one
        // day of slack means a computed 364.6 still passes against a reported 364.
        double days = (x509(signCert).getNotAfter().getTime() - System.currentTimeMillis()) / 86400000.0;
        assertEquals(days, client.getCertExpired().getLeftDays(), 1.0);
    }

    @Test
    public void signDataThreeFormsAndVerifyData() throws Exception {
        importBoth();
        byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
        // The one-argument form signs with SHA-256 and returns the raw RSA signature
        // Base64-encoded.
        CertMgrResponse r = client.signData(B64);
        assertEquals(0, r.getCode());
        byte[] sig = Base64.getDecoder().decode(r.getSignedMsg());
        assertTrue(verifies("SHA256withRSA", signCert, data, sig));

        // BINARY puts raw signature bytes in the received message; BASE64 puts Base64 text there,
        // which must be decoded before checking.
        byte[] raw = client.signData(B64, DigestType.SHA1, SignFormatType.BINARY).getReceiveMsg();
        assertTrue(verifies("SHA1withRSA", signCert, data, raw));
        byte[] text = client.signData(B64, DigestType.SHA256, SignFormatType.BASE64).getReceiveMsg();
        assertTrue(verifies("SHA256withRSA", signCert, data, Base64.getDecoder().decode(str(text))));

        // Changed data, or the encryption certificate in place of the signing one, both yield
        // ERROR_CERT_INVALID.
        assertEquals(0, client.verifyData(DigestType.SHA256, signCert, B64, b64(sig)).getCode());
        assertEquals(0, client.verifyData(DigestType.SHA1, signCert, B64, b64(raw)).getCode());
        String changed = b64("pay 900 to bob".getBytes(StandardCharsets.UTF_8));
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(),
                client.verifyData(DigestType.SHA256, signCert, changed, b64(sig)).getCode());
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(),
                client.verifyData(DigestType.SHA256, encCert, B64, b64(sig)).getCode());

        // For SM3 the opened block equals the full 50-byte DigestInfo of the data itself, digest
        // bytes included.
        byte[] sm3 = client.signData(B64, DigestType.SM3, SignFormatType.BINARY).getReceiveMsg();
        assertArrayEquals(sm3DigestInfo(data), rsaOpen(signCert, sm3));
        assertEquals(0, client.verifyData(DigestType.SM3, signCert, B64, b64(sm3)).getCode());
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(),
                client.verifyData(DigestType.SM3, signCert, changed, b64(sm3)).getCode());
        // The same SM3 signature must also verify through the separate algorithm client, from the
        // exported DER public key alone and without any certificate.
        String pub = client.exportPublicKey(CertType.SIGN, PubkeyType.PUBKEY_DER).getSignPubkey();
        assertEquals(0, new BasicAlgorithmClient().verifyData(pub, PubkeyType.PUBKEY_DER, DigestType.SM3, B64, b64(sm3)).getCode());
    }

    @Test
    public void smfApiSignDataExSignsTheTextItself() throws Exception {
        importBoth();
        SmfApi api = new SmfApi();
        // A second session opened on the same user and certificate directory finds the keys the
        // client imported.
        assertEquals(0, api.initializeOfflineEx("alice", null, certDir, null).getCode());
        // signDataEx takes plain text, not Base64: the signature must verify over the UTF-8 bytes
        // of TEXT.
        SmfApiResult r = api.signDataEx(TEXT);
        assertEquals(0, r.getCode());
        assertTrue(verifies("SHA256withRSA", signCert, TEXT.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(r.getSignedMsg())));
        api.unInitialize();
    }

    @Test
    public void signMessageAttachedAndVerifyMessage() throws Exception {
        importBoth();
        String p7 = str(client.signMessage(B64).getSignedMsg());
        File in = file("a.p7", Base64.getDecoder().decode(p7));
        // -noverify skips openssl's chain check, so only the signature is tested; the content
        // openssl writes out must be the decoded text, not its Base64.
        pki.run("cms", "-verify", "-inform", "DER", "-in", in.getPath(), "-noverify", "-out", pki.path("a.out"));
        assertEquals(TEXT, pki.read("a.out"));

        assertEquals(0, client.verifyMessage(p7).getCode());
        // The flag picks the form of the returned content: true gives Base64, matching the input,
        // and false gives the decoded text.
        assertEquals(B64, str(client.verifyMessage(p7, true).getOriginData()));
        assertEquals(TEXT, str(client.verifyMessage(p7, false).getOriginData()));

        p7 = str(client.signMessage(B64, DigestType.SM3, SignFlag.ATTACHED).getSignedMsg());
        assertSm3Message(p7);
        assertEquals(0, client.verifyMessage(p7).getCode());
        assertEquals(B64, str(client.verifyMessage(p7, true).getOriginData()));
    }

    @Test
    public void signMessageDetachedAndVerifyWithCert() throws Exception {
        importBoth();
        CertMgrResponse r = client.signMessage(B64, DigestType.SHA1, SignFlag.DETACHED);
        assertEquals(0, r.getCode());
        String p7 = str(r.getSignedMsg());
        // A detached message needs its content as a separate file for openssl; -binary keeps the
        // content bytes unconverted.
        File sig = file("d.p7", Base64.getDecoder().decode(p7));
        File content = file("d.txt", TEXT.getBytes(StandardCharsets.UTF_8));
        pki.run("cms", "-verify", "-inform", "DER", "-in", sig.getPath(), "-content", content.getPath(),
                "-binary", "-noverify", "-out", pki.path("d.out"));

        // Changed content or the wrong certificate gives ERROR_CERT_INVALID. The message alone,
        // with no content, gives ERROR_INVALID_P7_DATA.
        assertEquals(0, client.verifyMessage(B64, signCert, p7).getCode());
        String changed = b64("pay 900 to bob".getBytes(StandardCharsets.UTF_8));
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(), client.verifyMessage(changed, signCert, p7).getCode());
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(), client.verifyMessage(B64, encCert, p7).getCode());
        assertEquals(ErrorCode.ERROR_INVALID_P7_DATA.getCode(), client.verifyMessage(p7).getCode());

        p7 = str(client.signMessage(B64, DigestType.SM3, SignFlag.DETACHED).getSignedMsg());
        assertSm3Message(p7);
        assertEquals(0, client.verifyMessage(B64, signCert, p7).getCode());
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(), client.verifyMessage(changed, signCert, p7).getCode());
    }

    @Test
    public void verifyMessageOnlineRefusesUnknownAndRevokedCerts() throws Exception {
        // An online-type manager shares the certificate directory under a different user name;
        // registration and enrollment must each return 0 before it has a certificate to export.
        CertMgrClient online = CertMgrClientFactory.getInstance(CertMgrType.CERT_MGR_SIMPLE);
        UserConfig cfg = new UserConfig("bob");
        cfg.setCertDir(certDir);
        cfg.setCertServerUrl("https://ca.test");
        assertEquals(0, online.initSmf(cfg).getCode());
        assertEquals(0, online.RegisteUser("bob", "secret-1", "13800000000", "1").getCode());
        SimpleCertMgrConfig op = new SimpleCertMgrConfig("123456", "bob", "secret-1");
        op.setCertOption(CertOption.CERTMGR_CERT_ENROLL);
        assertEquals(0, online.certMgr(op).getCode());
        String cert = online.exportSignCert().getSignCert();
        String p7 = str(online.signMessage(B64, DigestType.SM3, SignFlag.DETACHED).getSignedMsg());
        assertEquals(0, online.verifyMessageOnline(B64, cert, p7).getCode());
        String changed = b64("x".getBytes(StandardCharsets.UTF_8));
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(), online.verifyMessageOnline(changed, cert, p7).getCode());
        // A message signed by the offline client with a test-PKI certificate verifies offline, but
        // online it is refused with SMF_COULDNOT_FIND_CERT.
        importBoth();
        String own = str(client.signMessage(B64, DigestType.SHA256, SignFlag.DETACHED).getSignedMsg());
        assertEquals(0, client.verifyMessage(B64, signCert, own).getCode());
        assertEquals(ErrorCode.SMF_COULDNOT_FIND_CERT.getCode(), online.verifyMessageOnline(B64, signCert, own).getCode());

        // The same config object is reused with the revoke option and the enrolled certificate's
        // CID; afterwards the once-valid message is refused with SMF_CERT_STATUS_ERROR.
        op.setCertOption(CertOption.CERTMGR_CERT_REVOKE_BY_CID);
        op.setCertId(online.getCid().getCertCid());
        assertEquals(0, online.certMgr(op).getCode());
        assertEquals(ErrorCode.SMF_CERT_STATUS_ERROR.getCode(), online.verifyMessageOnline(B64, cert, p7).getCode());
    }

    @Test
    public void parseSignedMessageOfSignerZero() throws Exception {
        importBoth();
        String p7 = str(client.signMessage(B64).getSignedMsg());
        assertEquals(B64, client.parseSignedMessage(p7, 0, SignDataItem.CONTENT).getData());
        assertEquals(signCert, client.parseSignedMessage(p7, 0, SignDataItem.SIGNER_CERT).getData());
        byte[] sig = Base64.getDecoder().decode(client.parseSignedMessage(p7, 0, SignDataItem.SIGNATURE).getData());
        // A 2048-bit RSA signature is 256 bytes, and the parsed bytes must appear verbatim in the
        // DER.
        assertEquals(256, sig.length);
        assertTrue(new String(Base64.getDecoder().decode(p7), StandardCharsets.ISO_8859_1)
                .contains(new String(sig, StandardCharsets.ISO_8859_1)));
        // Index 1 is past the only signer and gives ERROR_PARAM.
        assertEquals(ErrorCode.ERROR_PARAM.getCode(), client.parseSignedMessage(p7, 1, SignDataItem.CONTENT).getCode());
    }

    @Test
    public void errorsWithoutKeysAndOnBadInput() throws Exception {
        // Before any import, signing reports ERROR_KEYPAIR_NOT_FOUND and CID and expiry report
        // ERROR_CERT_UNFIND.
        assertEquals(ErrorCode.ERROR_KEYPAIR_NOT_FOUND.getCode(), client.signData(B64).getCode());
        assertEquals(ErrorCode.ERROR_CERT_UNFIND.getCode(), client.getCid().getCode());
        assertEquals(ErrorCode.ERROR_CERT_UNFIND.getCode(), client.getCertExpired().getCode());
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(),
                client.importSignPfx(pki.pfx("sign", "pfx-pass"), "wrong".getBytes()).getCode());
        assertEquals(ErrorCode.ERROR_KEYPAIR_NOT_FOUND.getCode(), client.signMessage(B64).getCode());

        importBoth();
        // B64 is valid Base64 of plain text rather than PKCS#7, so it fails as
        // ERROR_INVALID_P7_DATA instead of at decoding.
        assertEquals(ErrorCode.ERROR_DECODE_BASE64.getCode(), client.signData("not base64!").getCode());
        assertEquals(ErrorCode.ERROR_DECODE_BASE64.getCode(), client.verifyMessage("%%%%").getCode());
        assertEquals(ErrorCode.ERROR_INVALID_P7_DATA.getCode(), client.verifyMessage(B64).getCode());
        assertEquals(ErrorCode.ERROR_PARAM.getCode(), client.getCertInfo(CertType.SIGN, "CERT_INFO_NOPE").getCode());
        byte[] p7 = Base64.getDecoder().decode(str(client.signMessage(B64).getSignedMsg()));
        // Flips the low bit of the first byte of the embedded text, so 'p' (0x70) becomes 'q'
        // (0x71); the message still parses, but its signature no longer matches.
        int at = new String(p7, StandardCharsets.ISO_8859_1).indexOf(TEXT);
        p7[at] ^= 1;
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(), client.verifyMessage(b64(p7)).getCode());
    }
}
