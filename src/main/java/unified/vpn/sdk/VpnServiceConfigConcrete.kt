package unified.vpn.sdk

/**
 * Resolved configuration for the VPN service.
 */
class VpnServiceConfigConcrete(
    @JvmField val reconnectSettings: ReconnectSettings,
    @JvmField val transportFactory: TransportFactory,
    @JvmField val networkProbeFactory: NetworkProbeFactory,
    @JvmField val captivePortalChecker: CaptivePortalChecker
)
