package unified.vpn.sdk

/**
 * What one ping run measured: packets sent and answered, and the average round trip.
 */
class PingResult(
    val sent: Int,
    val received: Int,
    val averageRttMs: Long
) {
    companion object {
        /** A ping that measured nothing. */
        @JvmField
        val EMPTY_RESULT = PingResult(0, 0, 0)
    }
}
