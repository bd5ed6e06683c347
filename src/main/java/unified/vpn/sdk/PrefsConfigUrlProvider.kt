/*
 * Supplies the report URL, taking the debug tracking URL from the SDK config when one is set and
 * otherwise the base provider's URL.
 */
package unified.vpn.sdk

import android.text.TextUtils
import java.util.concurrent.TimeUnit
import bolts.Task
import com.google.gson.Gson

class PrefsConfigUrlProvider(
    gson: Gson,
    configSource: UnifiedSdkConfigSource,
    reportUrlPrefs: ReportUrlPrefs,
    eventBus: EventBus
) : BaseUrlProvider(
    gson = gson,
    configSource = configSource,
    reportUrlPrefs = reportUrlPrefs,
    eventBus = eventBus
) {

    override fun provide(): String? {
        try {
            val urlTask: Task<String> = configSource.debugTrackingUrl
            // Waits at most 2 seconds; if unfinished, getResult gives null, which counts as empty
            // and falls through to super.provide.
            urlTask.waitForCompletion(2, TimeUnit.SECONDS)
            val url = urlTask.getResult()
            if (!TextUtils.isEmpty(url)) {
                return url
            }
        } catch (t: Throwable) {
            // Errors are only logged, so the base URL is still returned.
            LOGGER.error(t)
        }
        return super.provide()
    }
}
