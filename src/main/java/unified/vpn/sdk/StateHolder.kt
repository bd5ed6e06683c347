/*
 * Holds the VPN state shared between threads, together with a stopping flag, the connect
 * timestamp, traffic counters and the current connection attempt id. startConnection clears the
 * stopping flag, creates a new attempt id and zeroes traffic. stopConnection raises the flag.
 * Setting state to a starting, connected or paused value also clears the flag.
 */
package unified.vpn.sdk

class StateHolder @JvmOverloads constructor(
    private val logger: Logger,
    state: VpnState = VpnState.IDLE
) {
    /**
     * The accessors are synchronized, so the setter's state write and flag reset happen as one
     * step for other state readers.
     */
    @Volatile
    var state: VpnState = state
        @Synchronized get
        @Synchronized set(vpnState) {
            logger.info("StateHolder update state to $vpnState")
            field = vpnState
            // Clears a pending stop once a start moves forward; IDLE and other states keep the
            // flag as it was.
            if (isStarting() || isStarted() || isPaused()) {
                this@StateHolder.isStopping = false
            }
        }

    @Volatile
    var isStopping = false
        private set

    @Volatile
    var startVpnTimestamp: Long = 0
        private set

    @Volatile
    var trafficStats: TrafficStats = TrafficStats(0, 0)
        private set

    var connectionAttemptId: ConnectionAttemptId = ConnectionAttemptId.NULL
        private set

    fun isIdleOrPaused(): Boolean {
        return listOf(VpnState.PAUSED, VpnState.IDLE).contains(state)
    }

    fun isStarted(): Boolean {
        return state == VpnState.CONNECTED
    }

    private fun isPaused(): Boolean {
        return state == VpnState.PAUSED
    }

    fun isStarting(): Boolean {
        return listOf(
            VpnState.CONNECTING_VPN,
            VpnState.CONNECTING_PERMISSIONS,
            VpnState.CONNECTING_CREDENTIALS
        ).contains(state)
    }

    fun onVpnConnected() {
        logger.info("StateHolder onVpnConnected")
        startVpnTimestamp = System.currentTimeMillis()
    }

    fun resetTimer() {
        logger.info("StateHolder resetTimer")
        startVpnTimestamp = 0
    }

    fun startConnection() {
        logger.info("StateHolder startConnection")
        isStopping = false
        connectionAttemptId = ConnectionAttemptId.generateId()
        resetTraffic()
    }

    fun stopConnection() {
        logger.info("StateHolder stopConnection")
        isStopping = true
    }

    fun updateConnectionId(attemptId: ConnectionAttemptId) {
        connectionAttemptId = attemptId
    }

    fun updateTraffic(inBytes: Long, outBytes: Long) {
        // Replaces the whole object, so readers never see in and out values from different
        // updates.
        trafficStats = TrafficStats(inBytes, outBytes)
    }

    private fun resetTraffic() {
        trafficStats = TrafficStats(0, 0)
    }
}
