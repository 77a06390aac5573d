/*
 * Checks a server certificate chain against the device's system CA store. The constructor loads
 * the AndroidCAStore key store once and builds trust managers from it. verifyCertificate then
 * parses the leaf and intermediate bytes into X.509 certificates, leaf first, and asks each trust
 * manager to accept that chain. Any failure is logged and returned as false rather than thrown.
 */
package com.torlanex.trusttunnel

import com.torlanex.trusttunnel.log.LoggerManager
import org.slf4j.Logger
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class CertificateVerificator {
    private val certificateFactory: CertificateFactory
    private val trustManagerFactory: TrustManagerFactory

    /**
     * If parsing, loading or algorithm lookup fails during setup, the error is rethrown as
     * KeyStoreException, so callers handle one checked exception type.
     */
    init {
        try {
            certificateFactory = CertificateFactory.getInstance("X.509")
            val store = KeyStore.getInstance("AndroidCAStore")
            store.load(null, null)
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(store)
        } catch (exc: CertificateException) {
            throw KeyStoreException(exc)
        } catch (exc: IOException) {
            throw KeyStoreException(exc)
        } catch (exc: NoSuchAlgorithmException) {
            throw KeyStoreException(exc)
        }
    }

    fun verifyCertificate(leafCertBytes: ByteArray, intermediateCertsBytes: List<ByteArray>?): Boolean {
        return try {
            val certificates = mutableListOf<X509Certificate>()
            val leafCertificate = certificateFactory.generateCertificate(ByteArrayInputStream(leafCertBytes))
            certificates.add(leafCertificate as X509Certificate)
            // The leaf stays at index 0 because checkServerTrusted expects the chain ordered from
            // the server certificate upward; a null list throws here and returns false through the
            // catch.
            for (intermediateCertBytes in intermediateCertsBytes!!) {
                val certificate = certificateFactory.generateCertificate(ByteArrayInputStream(intermediateCertBytes))
                certificates.add(certificate as X509Certificate)
            }
            // Every trust manager has to accept the chain, and the first rejection throws and
            // skips the rest.
            for (trustManager in trustManagerFactory.trustManagers) {
                (trustManager as X509TrustManager).checkServerTrusted(certificates.toTypedArray(), "UNKNOWN")
            }
            true
        } catch (ex: Exception) {
            LOG.error("Failed to verify certificate: $ex")
            false
        }
    }

    companion object {
        private val LOG: Logger = LoggerManager.getLogger("CertificateVerificator")
    }
}
