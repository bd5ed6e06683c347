/*
 * Offers a static helper that installs the EliteTrust socket factory on an OkHttp client builder.
 */
package unified.vpn.sdk

import okhttp3.OkHttpClient

interface Tls12Api19Compat {
    companion object {
        val LOGGER: Logger = Logger.create("Tls12Api19Compat")

        fun enableTls12OnPreLollipop(builder: OkHttpClient.Builder) {
            EliteTrust.addEliteSocketFactory(builder)
        }
    }
}
