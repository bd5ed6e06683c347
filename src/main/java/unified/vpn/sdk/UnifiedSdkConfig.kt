package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

/**
 * This class is to customize configuration of Unified SDK.
 *
 * For a list of the customizations you can apply, see [UnifiedSdkConfigBuilder].
 */
class UnifiedSdkConfig internal constructor(builder: UnifiedSdkConfigBuilder) {

    /**
     * Chooses which thread SDK callbacks run on.
     */
    enum class CallbackMode {
        UI, BINDER, BACKGROUND
    }

    @SerializedName("mode")
    val mode: CallbackMode = builder.callbackMode

    companion object {
        @JvmStatic
        fun newBuilder() = UnifiedSdkConfigBuilder()
    }
}
