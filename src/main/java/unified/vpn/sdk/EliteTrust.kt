/*
 * On Android 7.0 and older, gives an OkHttp builder a TLS socket factory whose only trust manager
 * is a UnifiedTrustService built over an empty key store. Newer API levels leave the builder
 * untouched.
 */
package unified.vpn.sdk

import android.os.Build
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.OkHttpClient

/**
 * Installs an SSL socket factory backed by UnifiedTrustService on Android 7.0 and older.
 */
object EliteTrust {

    private val LOGGER = Logger.create("EliteTrust")

    /**
     * Each read creates and loads a new, empty key store of the platform default type; nothing is
     * cached.
     */
    private val keyStore: KeyStore
        @Throws(Exception::class)
        get() {
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            keyStore.load(null, null)
            return keyStore
        }

    fun addEliteSocketFactory(builder: OkHttpClient.Builder) {
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                val trustManager = keyStore.let { UnifiedTrustService(it) }
                val defaultTrustManager = trustManager.defaultTrustManager

                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
                builder.sslSocketFactory(sslContext.socketFactory!!, defaultTrustManager)
            }
        } catch (e: Throwable) {
            // Any failure is only logged, and the builder keeps its existing socket factory.
            LOGGER.error(e)
        }

    }
}
