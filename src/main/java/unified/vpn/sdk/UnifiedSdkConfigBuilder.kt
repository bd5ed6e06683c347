/*
 * Chainable builder whose callback mode starts as UI. UnifiedSdkConfig copies the mode once when
 * it is built, so later builder changes do not affect configs already built.
 */
package unified.vpn.sdk

class UnifiedSdkConfigBuilder {
    var callbackMode: UnifiedSdkConfig.CallbackMode = UnifiedSdkConfig.CallbackMode.UI

    fun runCallbacksOn(mode: UnifiedSdkConfig.CallbackMode): UnifiedSdkConfigBuilder {
        this.callbackMode = mode
        return this
    }

    fun build(): UnifiedSdkConfig {
        return UnifiedSdkConfig(this)
    }
}
