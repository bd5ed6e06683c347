package unified.vpn.sdk

/**
 * Stored reconnection state of the VPN service.
 */
interface ReconnectionPrefs {
    val connectTs: Long
    val connectVersion: Long
    var isScheduled: Boolean

    fun updateConnect(connectTs: Long, callNumber: Long)
}
