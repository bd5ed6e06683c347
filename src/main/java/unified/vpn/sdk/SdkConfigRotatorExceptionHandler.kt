package unified.vpn.sdk

/**
 * Reconnects, up to [attempts] times, when the backend could not be reached for the connection's
 * credentials; the backend URL rotator has recorded the failed URL, so the next attempt goes to
 * another one.
 */
class SdkConfigRotatorExceptionHandler @JvmOverloads constructor(
    private val attempts: Int = 3
) : ReconnectExceptionHandler() {

    /**
     * Handles while attempt is below attempts. For example, with the default 3, attempts numbered
     * up to 2.
     */
    override fun canHandleException(
        startArguments: VpnStartArguments,
        exception: VpnException,
        state: VpnState,
        attempt: Int
    ): Boolean = exception is PartnerRequestException && attempt < attempts
}
