/*
 * Checks BasicAlgorithmClient and SmfApi against independent results. Java's JCA providers supply
 * reference digests, ciphers, MACs and RSA operations. A TestPki instance in a fresh temporary
 * folder supplies keys, certificates and command checks for SM2, SM3, requests and chains. Each
 * test pairs success cases, asserted through ok(), with error cases asserted through err() against
 * ErrorCode values. Streaming cipher calls on the shared client depend on the order init, update,
 * final, free. The cipher2 calls need the peer's heft before any encryption.
 */
package com.zentafen.smf;

import static com.zentafen.smf.constant.CertChainType.*;
import static com.zentafen.smf.constant.CertChainVerifyCertType.*;
import static com.zentafen.smf.constant.CertChainVerifyFlag.*;
import static com.zentafen.smf.constant.CipherType.*;
import static com.zentafen.smf.constant.DigestType.*;
import static com.zentafen.smf.constant.ErrorCode.*;
import static com.zentafen.smf.constant.KeyAlgoType.*;
import static com.zentafen.smf.constant.MacType.*;
import static com.zentafen.smf.constant.PubkeyType.*;
import static com.zentafen.smf.constant.SymAlgoType.*;
import static com.zentafen.smf.constant.SymmetricAlgorithmType.*;
import static org.junit.Assert.*;

import com.zentafen.smf.api.SmfApi;
import com.zentafen.smf.api.algorithm.BasicAlgorithmClient;
import com.zentafen.smf.constant.*;
import com.zentafen.smf.model.response.BaseResponse;
import com.zentafen.smf.model.response.algorithm.BasicAlgorithmResponse;
import java.io.*;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.*;
import java.security.spec.*;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class BasicAlgorithmClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit 4 builds a new test object for each test method, so stream state left in c never
     * carries into another test.
     */
    private final BasicAlgorithmClient c = new BasicAlgorithmClient();
    /**
     * DATA is 44 bytes (43 characters plus a trailing NUL), so block modes must pad it; SM4-CBC
     * rounds it up to 48. All four constants are ASCII, one byte per character.
     */
    private static final byte[] DATA = "the quick brown fox jumps over the lazy dog\0".getBytes(),
            K16 = "0123456789abcdef".getBytes(), K32 = "0123456789abcdef0123456789ABCDEF".getBytes(),
            IV = "fedcba9876543210".getBytes();

    /**
     * Asserts success (code 0), showing the detail message on failure. It returns the response so
     * a call can be checked and read in one expression.
     */
    private static <T extends BaseResponse> T ok(T r) {
        assertEquals(r.getDetailMsg(), 0, r.getCode());
        return r;
    }

    private static void err(ErrorCode e, BaseResponse r) {
        assertEquals(r.getDetailMsg(), e.getCode(), r.getCode());
    }

    private static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    /**
     * Base64-decodes either a String or a byte array holding Base64 text; any other argument type
     * fails the cast.
     */
    private static byte[] dec(Object s) { return Base64.getDecoder().decode(s instanceof String ? (String) s : new String((byte[]) s)); }

    /**
     * Each call takes a new subfolder from the rule, so files written by separate TestPki
     * instances never clash.
     */
    private TestPki pki() throws Exception { return new TestPki(tmp.newFolder()); }

    @Test
    public void digestMatchesJavaAndOpenssl() throws Exception {
        // SHA-256 is compared with Java's digest, and SM3 is then compared with a digest written
        // by pki.run.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), ok(c.digest(SHA256, DATA)).getDigestText());
        TestPki pki = pki();
        Files.write(new File(pki.dir, "d").toPath(), DATA);
        // -binary makes the file hold raw digest bytes, directly comparable with getDigestText().
        pki.run("dgst", "-sm3", "-binary", "-out", pki.path("d.sm3"), pki.path("d"));
        assertArrayEquals(Files.readAllBytes(new File(pki.dir, "d.sm3").toPath()), ok(c.digest(SM3, DATA)).getDigestText());
    }

    @Test
    public void smfApiStreamingDigestAndVersion() throws Exception {
        SmfApi api = new SmfApi();
        // The digest context is an opaque byte array passed back into every call. Updates
        // accumulate, so "abc" then "def" must hash exactly like "abcdef".
        byte[] dctx = api.digestInit(SHA1).getDctx();
        assertEquals(0, api.digestUpdate(dctx, "abc").getCode());
        assertEquals(0, api.digestUpdate(dctx, "def").getCode());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("abcdef".getBytes()), api.digestFinal(dctx).getDigestText());
        // Once digestFinal has run, the context is spent, and a further update is refused with
        // ERROR_DIGEST_CTX_PARAM.
        assertEquals(ERROR_DIGEST_CTX_PARAM.getCode(), api.digestUpdate(dctx, "x").getCode());
        assertTrue(api.getSdkVersion().getSdkVersion().contains("OpenSSL"));
    }

    @Test
    public void random() {
        byte[] a = ok(c.random(32)).getRandom();
        assertEquals(32, a.length);
        // Two separate 32-byte draws must differ, and a zero length is rejected as ERROR_PARAM.
        assertFalse(Arrays.equals(a, c.random(32).getRandom()));
        err(ERROR_PARAM, c.random(0));
    }

    @Test
    public void oneShotCiphersMatchJava() throws Exception {
        // Each row holds the library cipher, the matching JCA transformation, the key, and the JCA
        // key algorithm. Equality with Java shows CBC padding and CTR output match byte for byte.
        Object[][] cases = {
            { AES128_CBC, "AES/CBC/PKCS5Padding", K16, "AES" },
            { AES256_CTR, "AES/CTR/NoPadding", K32, "AES" },
            { THIRD_DES_CBC, "DESede/CBC/PKCS5Padding", Arrays.copyOf(K32, 24), "DESede" },
            { DES_CBC, "DES/CBC/PKCS5Padding", Arrays.copyOf(K32, 8), "DES" },
        };
        for (Object[] t : cases) {
            // AES rows use the full 16-byte IV; DES and 3DES use its first 8 bytes, their block
            // size. Keys are 16 or 32 bytes for AES, 24 for 3DES and 8 for DES.
            byte[] key = (byte[]) t[2], iv = t[3].equals("AES") ? IV : Arrays.copyOf(IV, 8);
            Cipher j = Cipher.getInstance((String) t[1]);
            j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, (String) t[3]), new IvParameterSpec(iv));
            byte[] ct = ok(c.cipherEnc((SymmetricAlgorithmType) t[0], key, iv, DATA)).getCipherText();
            assertArrayEquals(t[1].toString(), j.doFinal(DATA), ct);
            assertArrayEquals(DATA, ok(c.cipherDec((SymmetricAlgorithmType) t[0], key, iv, ct)).getCipherText());
        }
        // SM4 has no JCA reference here, so only length and round trip are checked. CBC pads 44
        // bytes to 48, while OFB keeps all 44.
        for (SymmetricAlgorithmType t : new SymmetricAlgorithmType[] { SM4_CBC, SM4_OFB }) {
            byte[] ct = ok(c.cipherEnc(t, K16, IV, DATA)).getCipherText();
            assertEquals(t == SM4_CBC ? 48 : DATA.length, ct.length);
            assertArrayEquals(DATA, ok(c.cipherDec(t, K16, IV, ct)).getCipherText());
        }
    }

    @Test
    public void streamingGcmWithAadAndTag() throws Exception {
        // This GCM run uses a 12-byte IV, and the AAD is given with the first update only.
        byte[] iv = Arrays.copyOf(IV, 12), aad = "header".getBytes();
        ok(c.cipherInit(AES128_GCM, K16, iv, true));
        byte[] p1 = ok(c.cipherUpdate(Arrays.copyOf(DATA, 10), aad)).getCipherText();
        byte[] p2 = ok(c.cipherUpdate(Arrays.copyOfRange(DATA, 10, DATA.length))).getCipherText();
        // The final call returns the last ciphertext bytes and puts the tag in
        // getCipherVerifyFlag. Java appends its 128-bit tag to the ciphertext, so the reference is
        // compared with the pieces followed by the tag.
        BasicAlgorithmResponse fin = ok(c.cipherFinalExtEnc());
        byte[] tag = fin.getCipherVerifyFlag(), ct = concat(p1, p2, fin.getCipherText());
        ok(c.cipherFree());
        Cipher j = Cipher.getInstance("AES/GCM/NoPadding");
        j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(K16, "AES"), new GCMParameterSpec(128, iv));
        j.updateAAD(aad);
        assertArrayEquals(j.doFinal(DATA), concat(ct, tag));

        // Decryption passes the whole ciphertext and AAD in one update, and the tag is checked by
        // cipherFinalExtDec.
        ok(c.cipherInit(AES128_GCM, K16, iv, false));
        byte[] d1 = ok(c.cipherUpdate(ct, aad)).getCipherText();
        assertArrayEquals(DATA, concat(d1, ok(c.cipherFinalExtDec(tag)).getCipherText()));
        ok(c.cipherFree());

        // With one tag bit flipped, only the final step is asserted and must fail. cipherFree
        // still succeeds afterwards.
        tag[0] ^= 1;
        c.cipherInit(AES128_GCM, K16, iv, false);
        c.cipherUpdate(ct, aad);
        err(ERROR_ENCORDEC_FAILED, c.cipherFinalExtDec(tag));
        ok(c.cipherFree());
        // Once the context is freed, a further update reports ERROR_CIPHER_CTX_PARAM.
        err(ERROR_CIPHER_CTX_PARAM, c.cipherUpdate(DATA));
    }

    @Test
    public void streamingCbcEqualsOneShot() {
        // Splitting at 7 bytes, off any 16-byte boundary, shows that streamed SM4-CBC output
        // joined in order equals the one-shot result.
        ok(c.cipherInit(SM4_CBC, K16, IV, true));
        byte[] a = ok(c.cipherUpdate(Arrays.copyOf(DATA, 7))).getCipherText();
        byte[] b = ok(c.cipherUpdate(Arrays.copyOfRange(DATA, 7, DATA.length))).getCipherText();
        byte[] ct = concat(a, b, ok(c.cipherFinal()).getCipherText());
        ok(c.cipherFree());
        assertArrayEquals(c.cipherEnc(SM4_CBC, K16, IV, DATA).getCipherText(), ct);
    }

    @Test
    public void cipherMistakes() {
        // One-shot cipherEnc refuses a GCM mode, a 16-byte key for AES256, and an 8-byte IV for
        // AES128. Decrypting with the wrong key (the IV bytes) gives ERROR_ENCORDEC_FAILED.
        err(ERROR_CIPHER_TYPE_PARAM, c.cipherEnc(SM4_GCM, K16, IV, DATA));
        err(ERROR_PARAM, c.cipherEnc(AES256_CBC, K16, IV, DATA));
        err(ERROR_PARAM_IV, c.cipherEnc(AES128_CBC, K16, new byte[8], DATA));
        byte[] ct = c.cipherEnc(AES128_CBC, K16, IV, DATA).getCipherText();
        err(ERROR_ENCORDEC_FAILED, c.cipherDec(AES128_CBC, IV, IV, ct));
    }

    @Test
    public void cipher2AgreesBetweenTwoClients() {
        // Two clients play initiator and responder, and each passes the other's heft to
        // cipher2GenKey. After that step srv can decrypt what c encrypted. Encrypting before it
        // gives ERROR_SESSION_KEY.
        BasicAlgorithmClient srv = new BasicAlgorithmClient();
        byte[] h1 = ok(c.cipher2GetHeft(SctRole.CLIENT, 16)).getSession_key_heft().clone();
        err(ERROR_SESSION_KEY, c.cipher2Enc(SM4_CBC, IV, DATA));
        byte[] h2 = ok(srv.cipher2GetHeft(SctRole.SERVER, 16)).getSession_key_heft().clone();
        ok(c.cipher2GenKey(h2));
        ok(srv.cipher2GenKey(h1));
        byte[] ct = ok(c.cipher2Enc(SM4_CBC, IV, DATA)).getCipherText().clone();
        assertArrayEquals(DATA, ok(srv.cipher2Dec(SM4_CBC, IV, ct)).getCipherText());
    }

    @Test
    public void sessionKeys() {
        // SM4 keys decode from Base64 to 16 bytes, and AES256 keys arrive as 64 uppercase hex
        // digits, which is 32 bytes. Mode 7 is neither 0 nor 1, so it is refused.
        assertEquals(16, dec(ok(c.genSessionKey(SM4, SessionKeyMode.BASE64)).getCipherText()).length);
        assertTrue(new String(ok(c.genSessionKey(AES256, SessionKeyMode.HEX)).getCipherText()).matches("[0-9A-F]{64}"));
        err(ERROR_PARAM, c.genSessionKey(SM4, 7));
    }

    @Test
    public void keyPairsAndPrivateKeyConvert() throws Exception {
        TestPki pki = pki();
        // The RSA private key is password-protected with "secret", while SM2 keys are generated
        // without a password.
        for (KeyAlgoType t : KeyAlgoType.values()) {
            byte[] pw = t == RSA ? "secret".getBytes() : null;
            BasicAlgorithmResponse kp = ok(c.genKeyPair(t, 2048, pw));
            // privateKeyConvert returns the unprotected private key body through getPublicKey.
            // Wrapped in the PEM label for its algorithm, it lets pki.run derive a public key,
            // which must equal the one genKeyPair reported.
            String own = new String(ok(c.privateKeyConvert(t, pw, kp.getPrivateKey())).getPublicKey());
            String label = t == RSA ? "RSA PRIVATE KEY-----\n" : "EC PRIVATE KEY-----\n";
            pki.write("k", "-----BEGIN " + label + own + "\n-----END " + label);
            pki.run("pkey", "-in", pki.path("k"), "-pubout", "-out", pki.path("p"));
            assertEquals(new String(kp.getPublicKey()), TestPki.pemBody(pki.read("p")));
            // Converting with the other algorithm, or an RSA key with the wrong password, gives
            // ERROR_PARAM. A 100-bit RSA size is refused the same way.
            err(ERROR_PARAM, c.privateKeyConvert(t == RSA ? SM2 : RSA, pw, kp.getPrivateKey()));
            if (pw != null) err(ERROR_PARAM, c.privateKeyConvert(t, "wrong".getBytes(), kp.getPrivateKey()));
        }
        err(ERROR_PARAM, c.genKeyPair(RSA, 100, null));
    }

    @Test
    public void publicKeyEncryption() throws Exception {
        BasicAlgorithmResponse rsa = ok(c.genKeyPair(RSA, 2048, null));
        // The RSA DER ciphertext is plain PKCS#1 v1.5 output. Java decrypts it with the PKCS#8
        // private key from genKeyPair, and decryptDataByPrikey (true for RSA) returns the same
        // data.
        String ct = new String(ok(c.encryptDataByPubkey(PUBKEY_DER, new String(rsa.getPublicKey()), b64(DATA), DER)).getCipherText());
        Cipher j = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        j.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(dec(rsa.getPrivateKey()))));
        assertArrayEquals(DATA, j.doFinal(dec(ct)));
        assertArrayEquals(DATA, dec(ok(c.decryptDataByPrikey(new String(rsa.getPrivateKey()), true, ct, DER)).getCipherText()));

        BasicAlgorithmResponse sm2 = ok(c.genKeyPair(SM2, 0, null));
        String spri = new String(sm2.getPrivateKey()), spub = new String(sm2.getPublicKey());
        // Every SM2 layout round-trips, and the first decoded byte tells them apart. 0x30 opens a
        // DER SEQUENCE, and 0x04 opens the uncompressed C1 point of the joined forms.
        for (CipherType t : CipherType.values()) {
            String e = new String(ok(c.encryptDataByPubkey(PUBKEY_DER_SM2, spub, b64(DATA), t)).getCipherText());
            assertEquals(t == DER ? 0x30 : 0x04, dec(e)[0]);
            assertArrayEquals(DATA, dec(ok(c.decryptDataByPrikey(spri, false, e, t)).getCipherText()));
        }
        // Bytes in C1C3C2 layout decrypted as C1C2C3 fail, and "#!" is refused as
        // ERROR_DECODE_BASE64.
        String e = new String(c.encryptDataByPubkey(PUBKEY_DER_SM2, spub, b64(DATA), C1C3C2).getCipherText());
        err(ERROR_ENCORDEC_FAILED, c.decryptDataByPrikey(spri, false, e, C1C2C3));
        err(ERROR_DECODE_BASE64, c.encryptDataByPubkey(PUBKEY_DER_SM2, spub, "#!", DER));
    }

    @Test
    public void signAndVerify() throws Exception {
        BasicAlgorithmResponse rsa = ok(c.genKeyPair(RSA, 2048, null));
        String pub = new String(rsa.getPublicKey());
        // A BINARY-format RSA signature verifies in Java as SHA256withRSA, so that is the scheme
        // used. verifyData takes the same bytes as Base64.
        byte[] sig = ok(c.signDataByPriKey(new String(rsa.getPrivateKey()), true, b64(DATA), SignFormatType.BINARY)).getSignData().clone();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(dec(pub))));
        s.update(DATA);
        assertTrue(s.verify(sig));
        ok(c.verifyData(pub, PUBKEY_DER, SHA256, b64(DATA), b64(sig)));

        BasicAlgorithmResponse sm2 = ok(c.genKeyPair(SM2, 0, null));
        // The Base64 SM2 signature is checked by pki.run with SM3 and the distid option. The
        // library must therefore sign with that same distinguishing ID.
        String sig2 = new String(ok(c.signDataByPriKey(new String(sm2.getPrivateKey()), false, b64(DATA), SignFormatType.BASE64)).getSignData());
        TestPki pki = pki();
        pki.write("p.pem", "-----BEGIN PUBLIC KEY-----\n" + new String(sm2.getPublicKey()) + "\n-----END PUBLIC KEY-----\n");
        Files.write(new File(pki.dir, "d").toPath(), DATA);
        Files.write(new File(pki.dir, "s").toPath(), dec(sig2));
        pki.run("dgst", "-sm3", "-verify", pki.path("p.pem"), "-sigopt", "distid:1234567812345678", "-signature", pki.path("s"), pki.path("d"));
        // The key converted to PUBKEY_EXPOSED_SM2 still verifies the signature, and a signature
        // checked over different data gives ERROR_CERT_INVALID.
        String exposed = new String(ok(c.publicKeyConvert(PUBKEY_DER, sm2.getPublicKey(), PUBKEY_EXPOSED_SM2)).getPublicKey());
        ok(c.verifyData(exposed, PUBKEY_EXPOSED_SM2, SM3, b64(DATA), sig2));
        err(ERROR_CERT_INVALID, c.verifyData(exposed, PUBKEY_EXPOSED_SM2, SM3, b64("x".getBytes()), sig2));
    }

    @Test
    public void publicKeyConvert() throws Exception {
        TestPki pki = pki();
        // keyAndCert returns the certificate as Base64 DER text, which TestPki.b64 decodes for
        // Java. The extracted DER key must equal Java's encoded SubjectPublicKeyInfo.
        String cert = pki.keyAndCert("u", "/CN=u", "rsa:2048");
        X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(TestPki.b64(cert)));
        byte[] der = ok(c.publicKeyConvert(PUBKEY_IN_CERT, cert.getBytes(), PUBKEY_DER)).getPublicKey().clone();
        assertEquals(b64(x.getPublicKey().getEncoded()), new String(der));
        // DER and PUBKEY_DER_RSA forms convert both ways back to identical bytes. SM2 to SKF
        // yields 64 decoded bytes and converts back to the original.
        byte[] pkcs1 = ok(c.publicKeyConvert(PUBKEY_DER, der, PUBKEY_DER_RSA)).getPublicKey().clone();
        assertArrayEquals(der, ok(c.publicKeyConvert(PUBKEY_DER_RSA, pkcs1, PUBKEY_DER)).getPublicKey());
        byte[] sm2 = ok(c.genKeyPair(SM2, 0, null)).getPublicKey();
        byte[] skf = ok(c.publicKeyConvert(PUBKEY_DER_SM2, sm2, PUBKEY_DER_SKF)).getPublicKey().clone();
        assertEquals(64, dec(skf).length);
        assertArrayEquals(sm2, ok(c.publicKeyConvert(PUBKEY_DER_SKF, skf, PUBKEY_DER_SM2)).getPublicKey());
        // An SM2 key cannot become an RSA form, and "a*b" fails as invalid Base64.
        err(ERROR_PARAM, c.publicKeyConvert(PUBKEY_DER, sm2, PUBKEY_DER_RSA));
        err(ERROR_DECODE_BASE64, c.publicKeyConvert(PUBKEY_DER, "a*b".getBytes(), PUBKEY_DER));
    }

    @Test
    public void pkcs10Request() throws Exception {
        TestPki pki = pki();
        for (KeyAlgoType t : KeyAlgoType.values()) {
            BasicAlgorithmResponse kp = ok(c.genKeyPair(t, 2048, null));
            // The subject string uses ';' between attributes, and that separator is named by the
            // last argument. pki.run prints the subject back in its own comma-separated form.
            String csr = new String(ok(c.genPKCS10Req(new String(kp.getPublicKey()), new String(kp.getPrivateKey()),
                    t == RSA, "CN=alice;O=Org One;C=CN", ";")).getPkcs10());
            pki.write("r.csr", "-----BEGIN CERTIFICATE REQUEST-----\n" + csr + "\n-----END CERTIFICATE REQUEST-----\n");
            String[] v = { "req", "-verify", "-noout", "-in", pki.path("r.csr"), "-vfyopt", "distid:1234567812345678" };
            // RSA requests verify with the first five arguments only, while SM2 requests also need
            // the distid option.
            pki.run(t == RSA ? Arrays.copyOf(v, 5) : v);
            pki.run("req", "-noout", "-subject", "-in", pki.path("r.csr"), "-out", pki.path("subj"));
            assertEquals("subject=CN = alice, O = Org One, C = CN", pki.read("subj").trim());
        }
        // A public key from one pair with the private key of another is refused as ERROR_PARAM.
        BasicAlgorithmResponse a = c.genKeyPair(RSA, 1024, null), b = c.genKeyPair(RSA, 1024, null);
        err(ERROR_PARAM, c.genPKCS10Req(new String(a.getPublicKey()), new String(b.getPrivateKey()), true, "CN=x", ","));
    }

    @Test
    public void certificateChain() throws Exception {
        TestPki pki = pki();
        String cert = pki.keyAndCert("u", "/CN=u", "rsa:2048");
        // With PEM_FILE, the chain argument is a file path passed as bytes, not certificate
        // content.
        byte[] ca = pki.path("ca.crt").getBytes();
        ok(c.verifyCert(PEM_FILE, ca, cert.getBytes(), B64_DER, FLAG_VERIFY_ALL));
        ok(c.verifyCert(PEM_FILE, ca, pki.read("u.crt").getBytes(), PEM, FLAG_VERIFY_ALL));
        byte[] self = pki.path("u.crt").getBytes();
        // With u.crt itself as the chain there is no CA. Full checking reports ERROR_UNKNOWN_CA,
        // and FLAG_VERIFY_PARTIAL accepts it.
        err(ERROR_UNKNOWN_CA, c.verifyCert(PEM_FILE, self, cert.getBytes(), B64_DER, FLAG_VERIFY_ALL));
        ok(c.verifyCert(PEM_FILE, self, cert.getBytes(), B64_DER, FLAG_VERIFY_PARTIAL));
        pki.run("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", pki.path("f.key"), "-out", pki.path("f.crt"), "-subj", "/CN=f");
        // An unrelated self-signed certificate is rejected as ERROR_UNKNOWN_CA even with flags 0.
        err(ERROR_UNKNOWN_CA, c.verifyCert(PEM_FILE, ca, pki.read("f.crt").getBytes(), PEM, 0));
        // -days -1 issues a certificate that is already expired. Flags 0 give ERROR_CERT_EXPIRED,
        // and the flag that skips the expiry check accepts it.
        pki.run("x509", "-req", "-in", pki.path("u.csr"), "-CA", pki.path("ca.crt"), "-CAkey", pki.path("ca.key"), "-days", "-1", "-out", pki.path("old.crt"));
        byte[] old = pki.read("old.crt").getBytes();
        err(ERROR_CERT_EXPIRED, c.verifyCert(PEM_FILE, ca, old, PEM, 0));
        ok(c.verifyCert(PEM_FILE, ca, old, PEM, FLAG_VERIFY_NOT_VERIFY_CERT_EXPIRE_DATE));
    }

    @Test
    public void macAndVerifyMac() throws Exception {
        Mac j = Mac.getInstance("HmacSHA256");
        j.init(new SecretKeySpec(K32, "HmacSHA256"));
        byte[] mac = j.doFinal(DATA);
        // HMAC-SHA256 must match Java byte for byte, and one flipped bit gives
        // ERROR_JAVA_MAC_NOT_EQUAL. HMAC-SM3 yields 32 bytes.
        assertArrayEquals(mac, ok(c.mac(HMAC_SHA256, DATA, K32)).getCipherText());
        ok(c.verifyMac(mac, HMAC_SHA256, DATA, K32));
        mac[3] ^= 1;
        err(ERROR_JAVA_MAC_NOT_EQUAL, c.verifyMac(mac, HMAC_SHA256, DATA, K32));
        assertEquals(32, ok(c.mac(HMAC_SM3, DATA, K16)).getCipherText().length);
    }

    /**
     * Joins arrays in argument order, rebuilding a ciphertext from streamed pieces or appending a
     * tag.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
