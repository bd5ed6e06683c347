/*
 * Watches a content provider URI and its descendants and forwards changes to a listener,
 * optionally only those whose last path segment equals the key. The init block registers the
 * observer, so construction already subscribes and cancel unregisters it. Change callbacks are
 * delivered through a handler on the main looper.
 */
package unified.vpn.sdk

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper

class ContentProviderObserver(
    private val context: Context,
    private val uri: Uri,
    private val key: String?,
    private val listener: ObservableListener
) : ContentObserver(Handler(Looper.getMainLooper())), ObservableSubscription {

    init {
        start()
    }

    override fun cancel() {
        stop()
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        if (null == key || key == uri?.lastPathSegment) {
            listener.onChange(uri?.lastPathSegment)
        }
    }

    fun start() {
        context.contentResolver.registerContentObserver(uri, true, this)
    }

    fun stop() {
        // Unregister failures are logged, not rethrown, so cancel never propagates them.
        try {
            context.contentResolver.unregisterContentObserver(this)
        } catch (ex: Exception) {
            LOGGER.error(ex)
        }
    }

    companion object {
        private val LOGGER = Logger.create("ContentProviderObserver")
    }
}
