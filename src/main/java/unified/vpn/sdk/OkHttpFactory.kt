/*
 * Builds an OkHttpClient.Builder with short timeouts and a single flag for both plain and SSL
 * redirects. If a VpnRouter is given and ProtectedDns.create returns a resolver, DNS lookups and
 * sockets go through router-aware protected components. An event listener clears the socket
 * factory when each call ends or fails. The builder is returned unbuilt, so callers can still
 * adjust it.
 */
package unified.vpn.sdk

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient

class OkHttpFactory {
    companion object {
        @JvmOverloads
        fun okHttpBuilder(
            context: Context,
            router: VpnRouter?,
            followRedirects: Boolean = true
        ): OkHttpClient.Builder {
            // Reads and connects each allow 3 seconds, while the whole call, redirects included,
            // is capped at 10 seconds.
            val builder: OkHttpClient.Builder = OkHttpClient.Builder()
                .readTimeout(3, TimeUnit.SECONDS)
                .connectTimeout(3, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .followSslRedirects(followRedirects)
                .followRedirects(followRedirects)
            if (router != null) {
                val dns = ProtectedDns.create(
                    context,
                    router
                )
                // With no protected resolver, the builder keeps OkHttp's default DNS and socket
                // factory.
                if (dns != null) {
                    val factory = ProtectedSocketFactory(router)
                    builder
                        .dns(dns)
                        .socketFactory(factory)
                    // Release protected sockets once the call finishes either way
                    builder.eventListener(object : EventListener() {
                        override fun callFailed(call: Call, ioe: IOException) {
                            super.callFailed(call, ioe)
                            factory.clear()
                        }

                        override fun callEnd(call: Call) {
                            super.callEnd(call)
                            factory.clear()
                        }
                    })
                }
            }
            return builder
        }
    }
}
