/*
 * Runs a small test certificate authority by calling the openssl command-line tool inside one
 * folder and exchanging keys and certificates with tests as files and Base64 text. The constructor
 * must run first, because it creates ca.key and ca.crt, which sign, keyAndCert and pfx-related
 * certificates all depend on. Every command goes through run, and its output files are read back
 * with read or as raw bytes. pemBody turns PEM output into the single-line Base64 DER that tests
 * compare and decode with b64.
 */
package com.zentafen.smf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

/**
 * Test CA made with the openssl command in a folder: signs requests, makes keys, certificates and
 * PFX files.
 */
public class TestPki {
    /**
     * Working directory for every openssl process; all relative file names resolve against it.
     */
    public final File dir;

    public TestPki(File dir) {
        this.dir = dir;
        // -nodes leaves ca.key unencrypted, so later signing steps need no CA password.
        run("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", path("ca.key"), "-out", path("ca.crt"),
                "-subj", "/CN=Test CA", "-days", "30");
    }

    public String path(String name) {
        return new File(dir, name).getPath();
    }

    public void run(String... args) {
        // Prepends the program name, so run("x509", "-req") executes ["openssl", "x509", "-req"].
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        try {
            // Merging stderr into stdout lets one read drain everything, and draining before
            // waitFor keeps a full pipe from blocking the process.
            Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
            String out = new String(readAll(p), StandardCharsets.UTF_8);
            // A non-zero exit becomes an exception carrying the command and openssl's own
            // messages.
            if (p.waitFor() != 0) {
                throw new IllegalStateException(Arrays.toString(cmd) + ": " + out);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(Process p) throws IOException {
        java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads until read reports end of stream.
        for (int n; (n = p.getInputStream().read(b)) > 0; ) {
            os.write(b, 0, n);
        }
        return os.toByteArray();
    }

    public String read(String name) {
        try {
            return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(String name, String text) {
        try {
            Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Base64 body of a PEM text. */
    public static String pemBody(String pem) {
        // Strips lines like "-----BEGIN CERTIFICATE-----" and then all whitespace, leaving one
        // continuous Base64 string.
        return pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    }

    /** Signs a Base64 PKCS#10 request with the CA and returns the certificate as Base64 DER. */
    public String sign(String b64Csr, String name) {
        // Rewraps the bare Base64 as PEM, the format openssl x509 -req reads by default.
        write(name + ".csr", "-----BEGIN CERTIFICATE REQUEST-----\n" + b64Csr.trim()
                + "\n-----END CERTIFICATE REQUEST-----\n");
        // -CAcreateserial creates the CA serial file on first use, so repeated signing works
        // without setup.
        run("x509", "-req", "-in", path(name + ".csr"), "-CA", path("ca.crt"), "-CAkey", path("ca.key"),
                "-CAcreateserial", "-days", "30", "-out", path(name + ".crt"));
        return pemBody(read(name + ".crt"));
    }

    /**
     * Makes a key (an openssl -newkey argument such as "rsa:2048", or "sm2") and a CA-signed
     * certificate for it, in name.key (PKCS#8 PEM) and name.crt. Returns the certificate as Base64 DER.
     */
    public String keyAndCert(String name, String subject, String keyAlg) {
        // An "rsa..." argument lets req generate key and request in one step; anything else is
        // treated as an EC curve name, generated first with genpkey.
        if (keyAlg.startsWith("rsa")) {
            run("req", "-new", "-newkey", keyAlg, "-nodes", "-keyout", path(name + ".key"), "-out",
                    path(name + ".csr"), "-subj", subject);
        } else {
            run("genpkey", "-algorithm", "EC", "-pkeyopt", "ec_paramgen_curve:" + keyAlg, "-out", path(name + ".key"));
            run("req", "-new", "-key", path(name + ".key"), "-out", path(name + ".csr"), "-subj", subject);
        }
        run("x509", "-req", "-in", path(name + ".csr"), "-CA", path("ca.crt"), "-CAkey", path("ca.key"),
                "-CAcreateserial", "-days", "30", "-out", path(name + ".crt"));
        return pemBody(read(name + ".crt"));
    }

    /** A PFX of name.key and name.crt under the password. */
    public byte[] pfx(String name, String password) {
        // The password is passed on the command line with openssl's "pass:" prefix.
        run("pkcs12", "-export", "-inkey", path(name + ".key"), "-in", path(name + ".crt"), "-out",
                path(name + ".pfx"), "-passout", "pass:" + password);
        try {
            return Files.readAllBytes(new File(dir, name + ".pfx").toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] b64(String s) {
        // Expects standard Base64 without line breaks, as pemBody produces; other characters make
        // the decoder throw.
        return Base64.getDecoder().decode(s);
    }
}
