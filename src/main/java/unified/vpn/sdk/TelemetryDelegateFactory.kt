/*
 * Builds an optional SdkTrackerDelegate from a DelegateConfig. It first asks Inflator to inflate
 * the config. If that throws, it loads the class named by delegateConfig.type, checks that the
 * class implements SdkTrackerDelegate and calls its constructor that takes one Context, passing
 * the stored context. A failure in that fallback is logged and yields null, and a null config also
 * yields null.
 */
package unified.vpn.sdk

import android.content.Context
import inflate.Inflator
import inflate.DelegateConfig

class TelemetryDelegateFactory(private val context: Context) {

    fun createDelegate(delegateConfig: DelegateConfig<out SdkTrackerDelegate>?): SdkTrackerDelegate? {
        if (delegateConfig != null) {
            try {
                LOGGER.verbose("Created tracker delegate")
                // A failed cast here also throws, so it too falls through to the reflective path.
                return Inflator.instance.inflate(delegateConfig) as SdkTrackerDelegate
            } catch (th: Throwable) {
                // fall back to reflective construction with a Context argument
                try {
                    val cls = Class.forName(delegateConfig.type)
                    if (!SdkTrackerDelegate::class.java.isAssignableFrom(cls)) {
                        throw IllegalArgumentException(
                            "Class ${delegateConfig.type} does not implement SdkTrackerDelegate"
                        )
                    }
                    val contextConstructor = cls.getConstructor(Context::class.java)
                    LOGGER.verbose("Created tracker delegate")
                    return contextConstructor.newInstance(context) as SdkTrackerDelegate
                } catch (err: Throwable) {
                    LOGGER.error(err, "Failed to create delegate")
                    return null
                }
            }
        } else {
            try {
                LOGGER.verbose("Set tracker delegate to null")
                return null
            } catch (err: Throwable) {
                LOGGER.error(err, "Failed to create delegate")
                return null
            }
        }
    }

    companion object {
        private val LOGGER = Logger.create("Telemetry")
    }
}
