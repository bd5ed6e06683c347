/*
 * Listens on the event bus for VPN state events and keeps at most one probe alive per connection.
 * A CONNECTED state prefetches IP info and asks for the connection info asynchronously. startProbe
 * then creates and starts the probe only if no disconnect happened in the meantime, which it
 * checks through a generation counter that each connect and disconnect advances.
 */
package unified.vpn.sdk

/**
 * Starts a connection probe each time the VPN connects and stops it when the VPN leaves the
 * connected state.
 */
class ConnectionProbeService(
    private val connectionProbeFactory: ConnectionProbeFactory,
    eventBus: EventBus,
    private val connectionStatusProvider: ConnectionStatusProvider,
    private val ipInfoFetcher: IpInfoFetcher
) : BusListener {

    private var connected = false
    // Counts connections, so connection info that arrives after a disconnect starts nothing.
    private var generation = 0
    private var probe: SingleConnectionProbe? = null

    init {
        eventBus.register(this)
    }

    override fun onReceiveEvent(any: Any) {
        if (any is VpnStateEvent) {
            onVpnState(any.vpnState)
        }
    }

    @Synchronized
    private fun onVpnState(state: VpnState) {
        if (state == VpnState.CONNECTED) {
            // Repeated CONNECTED events while already connected start nothing.
            if (connected) {
                return
            }
            connected = true
            // For example, a connect sets generation to 1; if a disconnect makes it 2 before the
            // connection info arrives, startProbe sees 1 != 2 and returns.
            val current = ++generation
            ipInfoFetcher.prefetch()
            connectionStatusProvider.connectionInfo.continueWith { task ->
                startProbe(current, if (task.isFaulted) null else task.result)
                null
            }
        } else if (connected) {
            connected = false
            generation++
            probe?.stop()
            probe = null
            LOGGER.debug("Probe stopped in state %s", state)
        }
    }

    @Synchronized
    private fun startProbe(forGeneration: Int, connectionInfo: SdkConnectionInfo?) {
        if (forGeneration != generation) {
            return
        }
        if (connectionInfo == null) {
            LOGGER.debug("No connection info, probe not started")
            return
        }
        LOGGER.debug("Start probe for %s", connectionInfo.transport)
        probe = connectionProbeFactory.createSingleConnectionProbe(connectionInfo).also { it.start() }
    }

    companion object {
        val LOGGER: Logger = Logger.create("ConnectionProbeService")
    }
}
