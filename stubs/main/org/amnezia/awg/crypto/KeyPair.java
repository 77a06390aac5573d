// Stand-in for the AmneziaWG library (its backend, config and crypto are not available here).
package org.amnezia.awg.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

/**
 * Stand-in for the AmneziaWG key pair: a random clamped Curve25519 private key and the public key
 * derived from it with the JDK's X25519 (public = X25519(private, 9)). Raw bytes are little-endian
 * as in RFC 7748, which is also how the JDK reads the scalar and writes the shared secret.
 */
public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    public KeyPair() {
        byte[] k = new byte[Key.LENGTH];
        new SecureRandom().nextBytes(k);
        k[0] &= (byte) 248;
        k[31] &= 127;
        k[31] |= 64;
        privateKey = new Key(k);
        publicKey = derivePublic(privateKey);
    }

    private static Key derivePublic(Key privateKey) {
        try {
            KeyFactory kf = KeyFactory.getInstance("XDH");
            KeyAgreement ka = KeyAgreement.getInstance("XDH");
            ka.init(kf.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey.getBytes())));
            ka.doPhase(kf.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
            return new Key(ka.generateSecret());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("X25519 is not available", e);
        }
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}
