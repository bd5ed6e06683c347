package unified.vpn.sdk

/**
 * What the Hydra engine reports while it runs.
 */
interface HydraHeaderListener {
    /**
     * [state] is one of the STATE_ codes.
     */
    fun onHydraState(state: Int)

    fun onTrafficUpdate(bytesTx: Long, bytesRx: Long)

    /**
     * extra may be null.
     */
    fun onHydraError(code: Int, extra: String?)

    companion object {
        // HydraTransport ignores any state other than IDLE and CONNECTED.
        const val STATE_IDLE = 0
        const val STATE_CONNECTING = 1
        const val STATE_CONNECTED = 2
    }
}
