// Run helper (not a stand-in of outside code): makes EC key pairs and certificates with the JDK's own
// keytool, for the stand-in API server's certificate and the certificate tests.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Keytool {
    public static final String PASS = "changeit";

    /** keytool -genkeypair into the PKCS12 file ks; extra holds -dname, -ext, -signer and the like. */
    public static void genkeypair(File ks, String alias, String... extra) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", alias, "-keyalg", "EC", "-validity", "2",
                "-keystore", ks.getPath(), "-storepass", PASS));
        cmd.addAll(Arrays.asList(extra));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool: " + out);
    }

    public static KeyStore load(File ks) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, PASS.toCharArray());
        }
        return store;
    }
}
