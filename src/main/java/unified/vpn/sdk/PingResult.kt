package unified.vpn.sdk

/**
 * What one ping run gave back; PingTestService only hands it on.
 */
class PingResult {
    companion object {
        /** A ping that measured nothing. */
        @JvmField
        val EMPTY_RESULT = PingResult()
    }
}
