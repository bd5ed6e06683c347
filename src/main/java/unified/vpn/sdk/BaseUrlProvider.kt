package unified.vpn.sdk

import com.google.gson.Gson
import java.util.concurrent.TimeUnit

/**
 * Gives the URL tracking events are reported to: the first saved backend URL that has not failed
 * since its last success, else the first saved one; null when none is saved.
 */
open class BaseUrlProvider(
    gson: Gson,
    protected val configSource: UnifiedSdkConfigSource,
    private val reportUrlPrefs: ReportUrlPrefs,
    eventBus: EventBus
) {
    open fun provide(): String? {
        val urlsTask = configSource.loadBackendUrls()
        // A task still running after two seconds has no result yet, so null is returned then.
        urlsTask.waitForCompletion(2, TimeUnit.SECONDS)
        val urls = urlsTask.result ?: return null
        // Falls back to the first URL when every saved one has failed.
        return urls.firstOrNull { reportUrlPrefs.lastFailure(it) == 0L } ?: urls.firstOrNull()
    }

    companion object {
        val LOGGER = Logger.create("UrlProvider")
    }
}
