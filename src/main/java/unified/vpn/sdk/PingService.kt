package unified.vpn.sdk

/**
 * Pings a host in the background: startPing gives the id of the running ping (0 when none
 * started), stopPing ends it and gives what it measured.
 */
interface PingService {
    fun startPing(host: String): Long

    /**
     * Takes an id returned by startPing; the result may be null.
     */
    fun stopPing(pingId: Long): PingResult?
}
