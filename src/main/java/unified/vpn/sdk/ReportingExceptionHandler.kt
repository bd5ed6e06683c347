package unified.vpn.sdk

/**
 * Turns a connection error into the error fields of a tracking event.
 */
interface ReportingExceptionHandler {
    fun handle(e: Exception?): EventError

    /**
     * Whether a disconnect caused by e, which may be null, should be followed by a network test.
     */
    fun needNetworkTestOnDisconnect(e: Exception?): Boolean
}
