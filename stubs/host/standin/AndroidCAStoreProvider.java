// Stand-in for Android's system CA store: a JCA provider whose KeyStore "AndroidCAStore" serves, read-only,
// the X.509 certificates of a folder (one per file, PEM or DER), read on load(). A run registers it with
// Security.addProvider, as the Android platform has its store registered.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidCAStoreProvider extends Provider {

    public AndroidCAStoreProvider(File folder) {
        super("AndroidCAStoreStandIn", "1.0", "Android CA store stand-in");
        putService(new Service(this, "KeyStore", "AndroidCAStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new Store(folder);
            }
        });
    }

    static final class Store extends KeyStoreSpi {
        private final File folder;
        private final Map<String, Certificate> certs = new LinkedHashMap<>();

        Store(File folder) {
            this.folder = folder;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
            certs.clear();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Only this one folder is read, so no user: aliases appear, whereas Android's store
            // also lists user-added certificates and hides removed system ones.
            for (File f : folder.listFiles()) {
                try (InputStream in = new FileInputStream(f)) {
                    certs.put("system:" + f.getName(), factory.generateCertificate(in));
                }
            }
        }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(certs.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return certs.containsKey(alias); }
        @Override public int engineSize() { return certs.size(); }
        @Override public Certificate engineGetCertificate(String alias) { return certs.get(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return certs.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        /**
         * Always null here, whereas Android's store gives the certificate file's modification
         * date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> e : certs.entrySet()) {
                if (e.getValue().equals(cert)) return e.getKey();
            }
            return null;
        }

        // The system store is read-only.
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String a) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream o, char[] p) { throw new UnsupportedOperationException(); }
    }
}
