package unified.vpn.sdk

import android.content.Context

/**
 * Makes a VPN transport; named by class in a transport's class spec and inflated.
 */
interface TransportFactory {
    /**
     * The transport records the errors it meets in transportErrorCollector, which the VPN logs
     * when a start fails.
     */
    fun create(
        context: Context,
        socketProtector: SocketProtector,
        transportRoute: VpnRouter,
        probeRoute: VpnRouter,
        tunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector
    ): VpnTransport
}
