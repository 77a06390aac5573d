/*
 * Builds a certificate hierarchy with keytool: a root, an intermediate signed by it, a leaf signed
 * by the intermediate, and an unrelated self-signed certificate. Only the root is put into a
 * folder, which is served as the AndroidCAStore key store, and CertificateVerificator is checked
 * against that store. A leaf with its intermediate passes. A self-signed certificate, a leaf
 * without intermediates, and a chain whose root has left the store all fail. The provider is
 * removed in finally so later tests do not see it.
 */
package com.torlanex.trusttunnel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidCAStoreProvider;
import standin.Keytool;

/** A chain is accepted only when it leads to a certificate of the Android CA store. */
@RunWith(RobolectricTestRunner.class)
public class CertificateVerificatorTest {

    @Test
    public void acceptsOnlyChainsToAStoreRoot() throws Exception {
        File dir = Files.createTempDirectory("certs").toFile();
        File ks = new File(dir, "certs.p12");
        // bc:c marks root and ca as certificate authorities so that they may sign.
        Keytool.genkeypair(ks, "root", "-dname", "CN=root", "-ext", "bc:c");
        Keytool.genkeypair(ks, "ca", "-dname", "CN=ca", "-ext", "bc:c", "-signer", "root");
        Keytool.genkeypair(ks, "leaf", "-dname", "CN=leaf", "-signer", "ca");
        Keytool.genkeypair(ks, "self", "-dname", "CN=self");
        KeyStore certs = Keytool.load(ks);
        byte[] leaf = certs.getCertificate("leaf").getEncoded();
        List<byte[]> ca = List.of(certs.getCertificate("ca").getEncoded());
        byte[] self = certs.getCertificate("self").getEncoded();

        File store = new File(dir, "cacerts");
        store.mkdir();
        Files.write(new File(store, "root.0").toPath(), certs.getCertificate("root").getEncoded());
        // Registering the provider makes the folder visible as the AndroidCAStore key store.
        Security.addProvider(new AndroidCAStoreProvider(store));
        try {
            CertificateVerificator verificator = new CertificateVerificator();
            assertTrue(verificator.verifyCertificate(leaf, ca));
            assertFalse(verificator.verifyCertificate(self, Collections.emptyList()));
            // A null list and an empty list of intermediates both fail, because the leaf alone
            // does not reach the root.
            assertFalse(verificator.verifyCertificate(leaf, null));
            assertFalse(verificator.verifyCertificate(leaf, Collections.emptyList()));

            // the root leaves the store: the same chain no longer leads to a trusted certificate
            new File(store, "root.0").delete();
            Files.write(new File(store, "self.0").toPath(), self);
            // The store still holds a certificate, just not the root, and a new verificator is
            // used, so the chain has nothing to end at.
            assertFalse(new CertificateVerificator().verifyCertificate(leaf, ca));
        } finally {
            Security.removeProvider("AndroidCAStoreStandIn");
        }
    }
}
