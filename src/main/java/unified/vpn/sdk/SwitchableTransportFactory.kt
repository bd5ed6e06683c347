/*
 * Builds the VPN service's SwitchableTransport. The routers, socket protector, tun factory and
 * error collector it receives are passed straight through, while the source factory, parameters
 * reader and config source come from DepsLocator.
 */
package unified.vpn.sdk

import android.content.Context

/**
 * Makes the VPN service's SwitchableTransport, which runs the transport of the session's
 * TransportConfig (see UnifiedSdk.update(List<TransportConfig>)).
 */
class SwitchableTransportFactory : TransportFactory {
    /**
     * DepsLocator is asked again on each call, so each transport gets whatever it provides at that
     * moment.
     */
    override fun create(
        context: Context,
        socketProtector: SocketProtector,
        transportRoute: VpnRouter,
        probeRoute: VpnRouter,
        tunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector
    ): VpnTransport = SwitchableTransport(
        DepsLocator.instance().provide(SwitchableSourceFactory::class.java),
        DepsLocator.instance().provide(SwitcherParametersReader::class.java),
        DepsLocator.instance().provide(UnifiedSdkConfigSource::class.java),
        socketProtector,
        transportRoute,
        probeRoute,
        tunFactory,
        transportErrorCollector
    )
}
