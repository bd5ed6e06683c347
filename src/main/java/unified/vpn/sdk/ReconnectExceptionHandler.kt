package unified.vpn.sdk

/**
 * Decides whether a VPN error is answered with a reconnection. The handlers are listed in the
 * reconnect settings of the VPN service config; the first one that can handle an error wins.
 */
abstract class ReconnectExceptionHandler {
    /**
     * [attempt] counts the reconnections already made for this connection (0 on the first error).
     */
    abstract fun canHandleException(
        startArguments: VpnStartArguments,
        exception: VpnException,
        state: VpnState,
        attempt: Int
    ): Boolean

    /**
     * Called when [canHandleException] said yes; returns the start arguments of the reconnection.
     */
    open fun handleException(
        startArguments: VpnStartArguments,
        exception: VpnException,
        attempt: Int
    ): VpnStartArguments = startArguments
}
