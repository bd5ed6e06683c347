/*
 * Combines the platform's default X509 trust manager with one built from a supplied key store.
 * Each chain check asks the default manager first and consults the local one only when the default
 * throws a CertificateException. If the local check also fails, the default's original exception
 * is rethrown. Accepted issuers are both managers' lists joined together. checkDateTrust is a
 * separate validity-period check that the trust checks do not call.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint

import androidx.annotation.VisibleForTesting

import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

@SuppressLint("CustomX509TrustManager")
class UnifiedTrustService : X509TrustManager {
    val defaultTrustManager: X509TrustManager
    private val localTrustManager: X509TrustManager

    constructor(localKeyStore: KeyStore) {
        // Initializing the factory with a null key store makes it use the system's default trust
        // anchors.
        defaultTrustManager = createTrustManager(null)
        localTrustManager = createTrustManager(localKeyStore)
    }

    @Throws(NoSuchAlgorithmException::class, KeyStoreException::class)
    private fun createTrustManager(store: KeyStore?): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(store)

        // Only the first manager the factory returns is used; the cast throws ClassCastException
        // if it is not an X509TrustManager.
        return tmf.trustManagers[0] as X509TrustManager
    }

    @Suppress("TooGenericExceptionCaught")
    @Throws(CertificateException::class)
    override fun checkClientTrusted(
        chain: Array<X509Certificate>,
        authType: String
    ) {
        try {
            defaultTrustManager.checkClientTrusted(chain, authType)
        } catch (e: CertificateException) {
            try {
                localTrustManager.checkClientTrusted(chain, authType)
            } catch (t: Throwable) {
                // Any Throwable from the local check is dropped, so callers only ever see the
                // default manager's rejection.
                throw e
            }
        }
    }

    @Throws(CertificateException::class)
    fun checkDateTrust(chain: Array<X509Certificate>) {
        val now = Date()
        for (certificate in chain) {
            // Each certificate must satisfy notBefore <= now <= notAfter, with both ends
            // inclusive; the exception carries no message.
            if (now.before(certificate.notBefore)) {
                throw CertificateException()
            }
            if (now.after(certificate.notAfter)) {
                throw CertificateException()
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    @Throws(CertificateException::class)
    override fun checkServerTrusted(
        chain: Array<X509Certificate>,
        authType: String
    ) {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            try {
                localTrustManager.checkServerTrusted(chain, authType)
            } catch (t: Throwable) {
                throw e
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        val defaultIssuers = defaultTrustManager.acceptedIssuers
        val localIssuers = localTrustManager.acceptedIssuers

        // Default issuers first, followed by the ones from the local key store
        @Suppress("UNCHECKED_CAST")
        val certificates = defaultIssuers.copyOf(defaultIssuers.size + localIssuers.size) as Array<X509Certificate>
        System.arraycopy(localIssuers, 0, certificates, defaultIssuers.size, localIssuers.size)

        return certificates
    }

    @VisibleForTesting
    constructor(
        defaultTrustManager: X509TrustManager,
        localTrustManager: X509TrustManager
    ) {
        // Takes ready-made managers directly and skips the factory, so tests can inject stubs.
        this.defaultTrustManager = defaultTrustManager
        this.localTrustManager = localTrustManager
    }
}
