package unified.vpn.sdk

/**
 * Reconnects after a captive portal stopped the connection, up to [attempts] times, so the VPN
 * comes up once the user has passed the portal.
 */
class CaptivePortalReconnectionHandler @JvmOverloads constructor(
    private val attempts: Int = 3
) : ReconnectExceptionHandler() {

    /**
     * With the default 3, attempt values below 3 are handled; from 3 on, this handler declines.
     */
    override fun canHandleException(
        startArguments: VpnStartArguments,
        exception: VpnException,
        state: VpnState,
        attempt: Int
    ): Boolean = exception is CaptivePortalException && attempt < attempts
}
