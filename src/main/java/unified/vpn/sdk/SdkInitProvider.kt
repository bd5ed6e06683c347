/*
 * Content provider that calls UnifiedSdk.init in onCreate and answers two call methods. "init"
 * only reports done, and "transports:add" appends a TransportConfig to the stored transport list
 * unless a transport with the same name is already there. registerTransport is the sending side:
 * it passes the config through the content resolver to this provider's URI. query, insert, update,
 * delete and getType are stubs that return null or 0.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import kotlinx.coroutines.runBlocking

import java.util.concurrent.TimeUnit

/**
 * A default content provider starts on application creation to initialize an
 * SDK.
 */
abstract class SdkInitProvider : ContentProvider() {

    companion object {
        @JvmStatic
        fun registerTransport(context: Context, transportConfig: TransportConfig) {
            // The config is parcelled under EXTRA_CONFIG so that call can read it back with the
            // same key.
            val args = Bundle()
            args.putParcelable(EXTRA_CONFIG, transportConfig)
            context.contentResolver.call(
                UnifiedSdkInitProviderMain.getContentProviderUri(context),
                ADD_TRANSPORT,
                null,
                args
            )
        }

        private val LOGGER: Logger = Logger.create("UnifiedSDKInitProvider")

        private const val EXTRA_CONFIG = "extra:config"
        private const val ADD_TRANSPORT = "transports:add"

        @SuppressLint("StaticFieldLeak")
        @JvmField
        var global: UnifiedSdkGlobal? = null
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Android runs onCreate before any call reaches the provider, so a "done" reply means
        // UnifiedSdk.init has already run.
        if ("init" == method) {
            return Bundle().apply {
                putBoolean("done", true)
            }
        }
        if (ADD_TRANSPORT == method &&
            extras != null
        ) {
            try {
                // Find transport config from extras
                val transportConfig = extras.getParcelableCompat(
                    EXTRA_CONFIG,
                    TransportConfig::class.java
                )
                // Insert new transports
                val source: UnifiedSdkConfigSource =
                    DepsLocator.instance().provide(UnifiedSdkConfigSource::class.java)
                // runBlocking holds the thread that handles call until loadTransports finishes.
                val transports = runBlocking {
                    source.loadTransports()
                }.toMutableList()
                var transportExists = false
                // return@forEach only moves on to the next element, so the whole list is always
                // walked and the flag alone records a match; a null config matches only a stored
                // transport whose name is null.
                transports.forEach {
                    if (it.name == transportConfig?.name) {
                        transportExists = true
                        return@forEach
                    }
                }
                if (!transportExists && transportConfig != null) {
                    transports.add(transportConfig)
                    // The store task is given up to 10 seconds to finish before the reply is sent.
                    source.storeTransports(transports).waitForCompletion(10, TimeUnit.SECONDS)
                }
            } catch (throwable: Throwable) {
                // Any failure while reading, loading or storing is logged and swallowed, so the
                // caller still gets Bundle.EMPTY.
                LOGGER.error(throwable)
            }
            return Bundle.EMPTY
        }
        // Other method names, and ADD_TRANSPORT with null extras, go to the base implementation.
        return super.call(method, arg, extras)
    }

    override fun onCreate(): Boolean {
        LOGGER.verbose("onCreate")

        val context = context
        // context is null only before the provider is attached, and in that case checkNotNull
        // throws IllegalStateException.
        checkNotNull(context)
        UnifiedSdk.init(context)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return 0
    }
}
