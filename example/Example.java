/*
 * Walks one user through the online certificate flow and then the standalone algorithm client,
 * printing each response's code. The calls run in a fixed order. First initSmf runs on a
 * UserConfig that names the device folder and server URL, then registration, then initAuth. The
 * initAuth response carries a code in getAuthResp, which is read as UTF-8 and passed with the
 * password to doAuth before enrolment. The PKCS#7 text from signMessage feeds verifyMessage, and
 * the SM4-CBC ciphertext is decrypted with the same key and IV. print only reports a failed step,
 * so later steps still run after one.
 */
import com.zentafen.smf.api.algorithm.BasicAlgorithmClient;
import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.client.CertMgrClientFactory;
import com.zentafen.smf.constant.CertMgrType;
import com.zentafen.smf.constant.DigestType;
import com.zentafen.smf.constant.SymmetricAlgorithmType;
import com.zentafen.smf.model.config.auth.doauth.PwdDoAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.PwdInitAuthConfig;
import com.zentafen.smf.model.config.cert.OnlineCertMgrConfig;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.BaseResponse;
import com.zentafen.smf.model.response.algorithm.BasicAlgorithmResponse;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Example: on a fresh folder, opens an online certificate client, registers a user, signs in with
 * a password, enrols a certificate, signs a message and verifies it, then digests and encrypts
 * with BasicAlgorithmClient.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // A new temporary folder on every run, so no certificates from an earlier run are picked
        // up.
        String certDir = Files.createTempDirectory("smf-example").toString();
        String user = "alice";
        String password = "alice-password";

        UserConfig config = new UserConfig(user);
        config.setCertDir(certDir);
        config.setCertServerUrl("https://localhost/cert");
        CertMgrClient client = CertMgrClientFactory.getInstance(CertMgrType.CERT_MGR_ONLINE);
        print("initSmf", client.initSmf(config));
        print("RegisteUser", client.RegisteUser(user, password, "13800000000", "自然人"));

        CertMgrResponse init = client.initAuth(new PwdInitAuthConfig(user));
        String code = new String(init.getAuthResp(), StandardCharsets.UTF_8);
        print("initAuth (code " + code + ")", init);
        print("doAuth", client.doAuth(new PwdDoAuthConfig(user, password, code)));
        CertMgrResponse enrol = client.certMgr(new OnlineCertMgrConfig("123456"));
        print("enrol (status " + enrol.getCertStatus() + ")", enrol);

        // The message is handed to signMessage as Base64 text, not raw bytes.
        String message = Base64.getEncoder().encodeToString("hello".getBytes(StandardCharsets.UTF_8));
        CertMgrResponse signed = client.signMessage(message);
        print("signMessage", signed);
        String p7 = new String(signed.getSignedMsg(), StandardCharsets.UTF_8);
        // Math.min keeps substring in range when the signature text is shorter than 60 characters.
        System.out.println("  PKCS#7: " + p7.substring(0, Math.min(60, p7.length())) + "...");
        print("verifyMessage", client.verifyMessage(p7));

        BasicAlgorithmClient algorithm = new BasicAlgorithmClient();
        BasicAlgorithmResponse digest = algorithm.digest(DigestType.SM3, "hello".getBytes(StandardCharsets.UTF_8));
        print("digest SM3 " + hex(digest.getDigestText()), digest);
        // Two separate 16-byte draws: one becomes the SM4 key, the other the CBC IV.
        byte[] key = algorithm.random(16).getRandom();
        byte[] iv = algorithm.random(16).getRandom();
        BasicAlgorithmResponse enc = algorithm.cipherEnc(SymmetricAlgorithmType.SM4_CBC, key, iv,
                "hello".getBytes(StandardCharsets.UTF_8));
        print("SM4_CBC " + hex(enc.getCipherText()), enc);
        BasicAlgorithmResponse dec = algorithm.cipherDec(SymmetricAlgorithmType.SM4_CBC, key, iv, enc.getCipherText());
        // After decryption the plaintext is read from getCipherText, the same field that holds
        // ciphertext after encryption.
        print("decrypted \"" + new String(dec.getCipherText(), StandardCharsets.UTF_8) + "\"", dec);

        // Reached only if no earlier call threw.
        client.releaseResource();
    }

    private static void print(String what, BaseResponse response) {
        // A successful response prints only its code; a failed one also appends its message and
        // detail message.
        System.out.println(what + ": code " + response.getCode()
                + (response.isSuccessful() ? "" : " " + response.getMsg() + " " + response.getDetailMsg()));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints each byte as two unsigned hex digits: 10 becomes 0a, and -1 becomes ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
