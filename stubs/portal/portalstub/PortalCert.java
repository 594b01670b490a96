// Stand-in for the portal (test double, not app code): makes the stand-in's TLS certificate when it
// starts, for every .example host the app names, and a trust store holding it. Nothing binary is
// kept in the repository. keytool comes from the running JDK.
package portalstub;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class PortalCert {
    static final String PASSWORD = "portal-standin";
    private static final String ALIAS = "portal";

    final Path keyStore;
    final Path trustStore;

    private PortalCert(Path keyStore, Path trustStore) {
        this.keyStore = keyStore;
        this.trustStore = trustStore;
    }

    /** Generates a self-signed certificate naming [hosts] into a fresh temp directory. */
    static PortalCert generate(String[] hosts) throws Exception {
        Path dir = Files.createTempDirectory("portal-standin-");
        Path ks = dir.resolve("portal-standin.p12");
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String h : hosts) san.append(",dns:").append(h);
        List<String> cmd = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=" + hosts[0] + ", O=Portal stand-in",
            "-ext", san.toString(),
            "-keystore", ks.toString(), "-storetype", "PKCS12",
            "-storepass", PASSWORD, "-keypass", PASSWORD));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);

        KeyStore keys = load(ks);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, PASSWORD.toCharArray());
        trust.setCertificateEntry("portal-standin", keys.getCertificate(ALIAS));
        Path ts = dir.resolve("portal-standin-trust.p12");
        try (OutputStream o = Files.newOutputStream(ts)) {
            trust.store(o, PASSWORD.toCharArray());
        }
        ks.toFile().deleteOnExit();
        ts.toFile().deleteOnExit();
        dir.toFile().deleteOnExit();
        return new PortalCert(ks, ts);
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    /**
     * The server's TLS context. Where the Conscrypt library is at hand (Robolectric brings it and
     * makes it the first security provider) the server runs on Conscrypt's own TLS: a SunJSSE
     * server makes its TLS 1.3 key shares through the first provider, and Conscrypt cannot
     * ("Could not generate XDH keypair": every handshake fails). Elsewhere it is the JDK's own,
     * SunJSSE, named explicitly.
     */
    SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(load(keyStore), PASSWORD.toCharArray());
        Provider conscrypt = conscrypt();
        SSLContext ctx = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static Provider conscrypt() {
        Provider installed = Security.getProvider("Conscrypt");
        if (installed != null) return installed;
        try {
            return (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (Throwable notHere) {   // not on the class path, or no native library for this machine
            return null;
        }
    }
}
