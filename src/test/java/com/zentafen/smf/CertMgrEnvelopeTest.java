/*
 * Exercises offline certificate-manager clients that exchange enveloped messages, session keys,
 * key-id ciphers and MACs. setUp gives each test a PKI folder and one shared device folder. open()
 * starts and records a client for a user there, and device() also imports a signing and an
 * encryption PFX built by TestPki. tearDown releases every recorded client. Results are
 * cross-checked with pki.run on files in pki.dir and with JCA ciphers, pinning down both wire
 * formats and the library's own decryption.
 */
package com.zentafen.smf;

import static org.junit.Assert.*;

import com.zentafen.smf.api.algorithm.BasicAlgorithmClient;
import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.client.CertMgrClientFactory;
import com.zentafen.smf.constant.*;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.cert.CertMgrResponse;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertMgrEnvelopeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String PWD = "pfx-pass";
    /**
     * 21 bytes including the trailing NUL. B64 is its Base64 text, the form the message calls take
     * and return.
     */
    private static final byte[] DATA = "transfer 42 to carol\0".getBytes(StandardCharsets.UTF_8);
    private static final String B64 = b64(DATA);
    /**
     * 16 ASCII bytes, one AES or SM4 block; DES-family ciphers use only the first 8.
     */
    private static final byte[] IV = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    private TestPki pki;
    private String certDir;
    /**
     * Every client opened during a test, so tearDown can release each one.
     */
    private final List<CertMgrClient> clients = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        pki = new TestPki(tmp.newFolder("pki"));
        // All clients in a test share this folder. A second client for the same user therefore
        // finds what the first one stored.
        certDir = tmp.newFolder("dev").getPath();
    }

    @After
    public void tearDown() {
        for (CertMgrClient c : clients) c.releaseResource();
    }

    private CertMgrClient open(String user) {
        UserConfig cfg = new UserConfig(user);
        cfg.setCertDir(certDir);
        // The offline client is given only the device folder and no server URL.
        CertMgrClient c = CertMgrClientFactory.getInstance(CertMgrType.CERT_MGR_OFFLINE);
        assertEquals(0, c.initSmf(cfg).getCode());
        clients.add(c);
        return c;
    }

    /** A device with a signing key and an encryption key of encAlg ("rsa:2048" or "SM2"). */
    private CertMgrClient device(String user, String encAlg) {
        CertMgrClient c = open(user);
        // keyAndCert leaves name.key and name.crt in pki.dir, which later pki.run calls use by
        // name. Both PFX files are protected with PWD.
        pki.keyAndCert(user + "-s", "/CN=" + user + " sign", "rsa:2048");
        pki.keyAndCert(user + "-e", "/CN=" + user + " enc", encAlg);
        assertEquals(0, c.importSignAndEncPfx(pki.pfx(user + "-s", PWD), pki.pfx(user + "-e", PWD),
                PWD.getBytes(StandardCharsets.UTF_8)).getCode());
        return c;
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String str(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private String pub(CertMgrClient c, CertType t) {
        // Public keys are returned as Base64 DER text, in a field chosen by certificate type.
        CertMgrResponse r = c.exportPublicKey(t, PubkeyType.PUBKEY_DER);
        assertEquals(0, r.getCode());
        return t == CertType.SIGN ? r.getSignPubkey() : r.getEncPubkey();
    }

    private File file(String name, byte[] data) throws Exception {
        File f = new File(pki.dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(pki.dir, name).toPath());
    }

    @Test
    public void encryptMessageOpensWithTheRecipientsKeyOnly() throws Exception {
        CertMgrClient alice = device("alice", "rsa:2048"), bob = device("bob", "rsa:2048");
        String bobCert = bob.exportCertByCertType(CertType.ENC).getEncCert();
        CertMgrResponse r = alice.encryptMessage(new String[] {bobCert}, B64);
        assertEquals(0, r.getCode());
        // decryptMessage gives back the Base64 text, while pki.run decryption yields the raw DATA
        // bytes, so the envelope holds the decoded content.
        String p7 = str(r.getPkcs7Msg());
        assertEquals(B64, str(bob.decryptMessage(p7).getOriginData()));
        file("m.p7", Base64.getDecoder().decode(p7));
        pki.run("smime", "-decrypt", "-inform", "DER", "-in", "m.p7", "-inkey", "bob-e.key", "-out", "m.txt");
        assertArrayEquals(DATA, read("m.txt"));
        // Only the recipient's encryption key opens the envelope: alice gets
        // ERROR_ENCORDEC_FAILED. Raw Base64 data is not PKCS#7, text containing '!' is not Base64,
        // and an empty recipient array is ERROR_PARAM.
        assertEquals(ErrorCode.ERROR_ENCORDEC_FAILED.getCode(), alice.decryptMessage(p7).getCode());
        assertEquals(ErrorCode.ERROR_INVALID_P7_DATA.getCode(), bob.decryptMessage(B64).getCode());
        assertEquals(ErrorCode.ERROR_DECODE_BASE64.getCode(), bob.decryptMessage("not base64!").getCode());
        assertEquals(ErrorCode.ERROR_PARAM.getCode(), alice.encryptMessage(new String[0], B64).getCode());
    }

    @Test
    public void encryptMessageAndSignIsSignedThenEnveloped() throws Exception {
        CertMgrClient alice = device("alice", "rsa:2048"), bob = device("bob", "rsa:2048");
        String bobCert = bob.exportCertByCertType(CertType.ENC).getEncCert();
        CertMgrResponse r = alice.encryptMessageAndSign(new String[] {bobCert}, B64);
        assertEquals(0, r.getCode());
        // The enveloped result is in getData, and bob's plain Base64 text comes back in
        // getPlainTxt.
        CertMgrResponse d = bob.decryptMessageAndVerify(r.getData());
        assertEquals(0, d.getCode());
        assertEquals(B64, str(d.getPlainTxt()));
        file("s.p7", Base64.getDecoder().decode(r.getData()));
        // Unwrapping by hand shows the order of steps. Decrypting gives inner.der, a signed
        // message that verifies against ca.crt, so the data is signed first and enveloped second.
        pki.run("smime", "-decrypt", "-inform", "DER", "-in", "s.p7", "-inkey", "bob-e.key", "-out", "inner.der");
        pki.run("smime", "-verify", "-inform", "DER", "-in", "inner.der", "-CAfile", "ca.crt", "-purpose", "any",
                "-out", "s.txt");
        assertArrayEquals(DATA, read("s.txt"));
        String plain = str(alice.encryptMessage(new String[] {bobCert}, B64).getPkcs7Msg());
        // A plain envelope has no inner signature and is refused as ERROR_INVALID_P7_DATA.
        assertEquals(ErrorCode.ERROR_INVALID_P7_DATA.getCode(), bob.decryptMessageAndVerify(plain).getCode());
    }

    @Test
    public void encryptMessageToKeyIdReturnsTheKeyId() {
        CertMgrClient alice = device("alice", "rsa:2048"), bob = device("bob", "rsa:2048");
        CertMgrClient carol = device("carol", "SM2");
        // This overload takes a key id, a bare public key with its type, and the symmetric cipher.
        // The recipient receives the key id back in getReceiveMsg.
        String p7 = str(alice.encryptMessage(B64, "bob-key-7", pub(bob, CertType.ENC), PubkeyType.PUBKEY_DER,
                SymmetricAlgorithmType.SM4_CBC).getPkcs7Msg());
        CertMgrResponse r = bob.decryptMessage(p7, SymmetricAlgorithmType.SM4_CBC);
        assertEquals(0, r.getCode());
        assertEquals(B64, str(r.getOriginData()));
        assertEquals("bob-key-7", str(r.getReceiveMsg()));
        // The decrypting side must name the same cipher: AES128_CBC against an SM4_CBC message
        // gives ERROR_CIPHER_TYPE_PARAM. The sender alice cannot open the message either.
        assertEquals(ErrorCode.ERROR_CIPHER_TYPE_PARAM.getCode(),
                bob.decryptMessage(p7, SymmetricAlgorithmType.AES128_CBC).getCode());
        assertEquals(ErrorCode.ERROR_ENCORDEC_FAILED.getCode(),
                alice.decryptMessage(p7, SymmetricAlgorithmType.SM4_CBC).getCode());
        assertEquals(ErrorCode.ERROR_INVALID_P7_DATA.getCode(),
                bob.decryptMessage(B64, SymmetricAlgorithmType.SM4_CBC).getCode());

        // An SM2 recipient key is given as PUBKEY_DER_SM2 and used here with AES256_GCM.
        p7 = str(alice.encryptMessage(B64, "carol-sm2", pub(carol, CertType.ENC), PubkeyType.PUBKEY_DER_SM2,
                SymmetricAlgorithmType.AES256_GCM).getPkcs7Msg());
        r = carol.decryptMessage(p7, SymmetricAlgorithmType.AES256_GCM);
        assertEquals(B64, str(r.getOriginData()));
        assertEquals("carol-sm2", str(r.getReceiveMsg()));
    }

    @Test
    public void sessionKeySentSignedFromOneDeviceToAnother() throws Exception {
        CertMgrClient alice = device("alice", "rsa:2048"), bob = device("bob", "rsa:2048");
        byte[] key = "sixteen byte key".getBytes(StandardCharsets.UTF_8);
        // Before any session key is set, encryptDataBySessionKey reports ERROR_SESSION_KEY.
        assertEquals(ErrorCode.ERROR_SESSION_KEY.getCode(),
                bob.encryptDataBySessionKey(DATA, SymmetricAlgorithmType.AES128_CBC, IV).getCode());
        CertMgrResponse e = alice.encSessionKeyAndSign(b64(key), pub(bob, CertType.ENC), PubkeyType.PUBKEY_DER);
        assertEquals(0, e.getCode());
        String enc = str(e.getCipherText());
        // The result starts with a 4-digit decimal length followed by Base64, and the decoded byte
        // at that offset must be 0. If the prefix reads 0256, all[256] is the byte checked.
        byte[] all = Base64.getDecoder().decode(enc.substring(4));
        int len = Integer.parseInt(enc.substring(0, 4));
        assertEquals(0, all[len]);

        String aliceSign = pub(alice, CertType.SIGN);
        // bob verifies the result with alice's signing key and recovers the key in the chosen
        // mode; HEX output is compared in lowercase. Verifying with bob's own signing key gives
        // ERROR_CERT_INVALID.
        CertMgrResponse d = bob.decSessionKeyAndVerify(enc, aliceSign, PubkeyType.PUBKEY_DER, SessionKeyMode.HEX);
        assertEquals(0, d.getCode());
        assertEquals(hex(key), str(d.getCipherText()).toLowerCase());
        assertEquals(b64(key), str(bob.decSessionKeyAndVerify(enc, aliceSign, PubkeyType.PUBKEY_DER,
                SessionKeyMode.BASE64.getCode()).getCipherText()));
        assertEquals(ErrorCode.ERROR_CERT_INVALID.getCode(),
                bob.decSessionKeyAndVerify(enc, pub(bob, CertType.SIGN), PubkeyType.PUBKEY_DER, 0).getCode());

        // Session-key output starts with the cipher name and a NUL, 11 bytes for AES128_CBC,
        // followed by plain AES-CBC ciphertext that Java decrypts from offset 11.
        // decryptDataBySessionKey reads the name itself and needs only the IV.
        byte[] ct = bob.encryptDataBySessionKey(DATA, SymmetricAlgorithmType.AES128_CBC, IV).getCipherText();
        assertEquals("AES128_CBC\0", new String(ct, 0, 11, StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        assertArrayEquals(DATA, aes.doFinal(ct, 11, ct.length - 11));
        assertArrayEquals(DATA, bob.decryptDataBySessionKey(ct, IV).getCipherText());
    }

    @Test
    public void sessionKeyDataNamesItsCipherForThePeer() throws Exception {
        CertMgrClient alice = device("alice", "rsa:2048"), bob = device("bob", "rsa:2048");
        for (SymmetricAlgorithmType t : SymmetricAlgorithmType.values()) {
            if (t == SymmetricAlgorithmType.SM4_GCM) continue; // OpenSSL 3.0 lacks it
            String d = t.getDesc();
            // Key length follows the cipher name: 32 for AES256, 24 for 3DES, 8 for DES, otherwise
            // 16. A DES name takes the first 8 of the 32 characters.
            int keyLen = d.startsWith("AES256") ? 32 : d.startsWith("3DES") ? 24 : d.startsWith("DES") ? 8 : 16;
            byte[] key = Arrays.copyOf("0123456789abcdefghijklmnopqrstuv".getBytes(StandardCharsets.UTF_8), keyLen);
            // Both devices get the same key by decrypting an RSA PKCS#1 copy made with their own
            // encryption key. That call also sets the key as the device's session key.
            for (CertMgrClient c : new CertMgrClient[] {alice, bob}) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(pub(c, CertType.ENC)))));
                assertEquals(0, c.decryptSessionKey(b64(rsa.doFinal(key)), CipherType.DER, SessionKeyMode.BASE64).getCode());
            }
            // DES-family ciphers take an 8-byte IV, and all others take 16 bytes.
            byte[] iv = Arrays.copyOf(IV, d.contains("DES") ? 8 : 16);
            CertMgrResponse e = alice.encryptDataBySessionKey(DATA, t, iv);
            assertEquals(d, 0, e.getCode());
            // bob is never told the cipher; the name prefix in alice's output selects it.
            assertArrayEquals(d, DATA, bob.decryptDataBySessionKey(e.getCipherText(), iv).getCipherText());
        }
    }

    @Test
    public void decryptSessionKeyMakesItTheSessionsKey() throws Exception {
        // One client imports bob's keys, and a second client opened for the same user then uses
        // them.
        device("bob", "rsa:2048");
        CertMgrClient bob = open("bob");
        byte[] key = "another 16B key!".getBytes(StandardCharsets.UTF_8);
        file("k.bin", key);
        // pki.run encrypts the key with bob's encryption certificate and DATA with SM4-CBC,
        // independently of the library.
        pki.run("pkeyutl", "-encrypt", "-certin", "-inkey", "bob-e.crt", "-in", "k.bin", "-out", "k.enc");
        String enc = b64(read("k.enc"));
        file("d.bin", DATA);
        pki.run("enc", "-sm4-cbc", "-K", hex(key), "-iv", hex(IV), "-in", "d.bin", "-out", "d.enc");
        byte[] ct = read("d.enc");
        // No session key has been decrypted yet, so this gives ERROR_SESSION_KEY.
        assertEquals(ErrorCode.ERROR_SESSION_KEY.getCode(), bob.decryptDataBySessionKey(ct, IV).getCode());

        CertMgrResponse r = bob.decryptSessionKey(enc, CipherType.DER, SessionKeyMode.BASE64);
        assertEquals(0, r.getCode());
        assertEquals(b64(key), str(r.getCipherText()));
        r = bob.decryptSessionKey(enc, CipherType.DER, SessionKeyMode.HEX.getCode());
        assertEquals(hex(key), str(r.getCipherText()).toLowerCase());
        // The raw ciphertext has no name prefix, so no cipher can be chosen and the call gives
        // ERROR_CIPHER_TYPE_PARAM.
        assertEquals(ErrorCode.ERROR_CIPHER_TYPE_PARAM.getCode(), bob.decryptDataBySessionKey(ct, IV).getCode());
        // "SM4_CBC" is 7 bytes, and copyOf pads it with one zero byte. Copying ct from offset 8
        // then gives the name-NUL-ciphertext layout that decryptDataBySessionKey expects.
        byte[] named = Arrays.copyOf("SM4_CBC".getBytes(StandardCharsets.UTF_8), 8 + ct.length);
        System.arraycopy(ct, 0, named, 8, ct.length);
        assertArrayEquals(DATA, bob.decryptDataBySessionKey(named, IV).getCipherText());
        assertEquals(ErrorCode.ERROR_DECODE_BASE64.getCode(),
                bob.decryptSessionKey("%%", CipherType.DER, SessionKeyMode.HEX).getCode());
    }

    @Test
    public void cipherByKeyIdKeepsAKeyPerId() {
        CertMgrClient alice = open("alice");
        // Option 1 equals CipherOption.ENCRYPT's code, and the first use of kid-1 creates its key.
        // The 21 bytes of DATA pad to 32 under SM4-CBC.
        byte[] ct = alice.cipherByKeyId(1, SymmetricAlgorithmType.SM4_CBC, "kid-1", IV, DATA).getCipherText();
        assertEquals(32, ct.length);
        // A newly opened client for alice decrypts with kid-1, so the key outlives the client that
        // created it.
        CertMgrResponse d = open("alice").cipherByKeyId(CipherOption.DECRYPT, SymmetricAlgorithmType.SM4_CBC,
                "kid-1", IV, ct);
        assertEquals(0, d.getCode());
        assertArrayEquals(DATA, d.getCipherText());
        // A different id uses a different key, so the ciphertext differs.
        byte[] other = alice.cipherByKeyId(CipherOption.ENCRYPT, SymmetricAlgorithmType.SM4_CBC, "kid-2", IV, DATA)
                .getCipherText();
        assertFalse(java.util.Arrays.equals(ct, other));
        // Decrypting (option 0) under an id never used gives ERROR_KEYPAIR_NOT_FOUND. Reusing
        // kid-1 with AES256_CBC gives ERROR_PARAM.
        assertEquals(ErrorCode.ERROR_KEYPAIR_NOT_FOUND.getCode(),
                alice.cipherByKeyId(0, SymmetricAlgorithmType.SM4_CBC, "kid-3", IV, ct).getCode());
        assertEquals(ErrorCode.ERROR_PARAM.getCode(),
                alice.cipherByKeyId(1, SymmetricAlgorithmType.AES256_CBC, "kid-1", IV, DATA).getCode());
    }

    @Test
    public void eccDecryptDataWithTheDevicesSm2Key() throws Exception {
        CertMgrClient carol = device("carol", "SM2");
        file("p.bin", DATA);
        // pki.run encrypts with carol's SM2 key in the DER layout, and eccDecryptData returns the
        // Base64 text.
        pki.run("pkeyutl", "-encrypt", "-inkey", "carol-e.key", "-in", "p.bin", "-out", "p.enc");
        CertMgrResponse r = carol.eccDecryptData(b64(read("p.enc")), CipherType.DER.getCode());
        assertEquals(0, r.getCode());
        assertEquals(B64, str(r.getOriginData()));
        // A C1C3C2 ciphertext from BasicAlgorithmClient, made with PUBKEY_DER, also opens. A
        // device whose encryption key is RSA reports ERROR_KEYPAIR_NOT_FOUND.
        byte[] c1c3c2 = new BasicAlgorithmClient().encryptDataByPubkey(PubkeyType.PUBKEY_DER,
                pub(carol, CertType.ENC), B64, CipherType.C1C3C2).getCipherText();
        assertEquals(B64, str(carol.eccDecryptData(str(c1c3c2), CipherType.C1C3C2).getOriginData()));
        assertEquals(ErrorCode.ERROR_KEYPAIR_NOT_FOUND.getCode(),
                device("alice", "rsa:2048").eccDecryptData(b64(read("p.enc")), CipherType.DER).getCode());
    }

    @Test
    public void macAndVerifyMac() throws Exception {
        CertMgrClient alice = open("alice");
        byte[] key = "mac key".getBytes(StandardCharsets.UTF_8), text = "transfer 42".getBytes(StandardCharsets.UTF_8);
        Mac h = Mac.getInstance("HmacSHA256");
        h.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] mac = h.doFinal(text);
        // The certificate client returns the MAC in getReceiveMsg, and it must equal Java's
        // HMAC-SHA256. One flipped bit makes verification fail.
        assertArrayEquals(mac, alice.mac(MacType.HMAC_SHA256, text, key).getReceiveMsg());
        assertEquals(0, alice.verifyMac(mac, MacType.HMAC_SHA256, text, key).getCode());
        mac[0] ^= 1;
        assertEquals(ErrorCode.ERROR_JAVA_MAC_NOT_EQUAL.getCode(),
                alice.verifyMac(mac, MacType.HMAC_SHA256, text, key).getCode());
    }
}
