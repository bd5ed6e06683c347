package unified.vpn.sdk

import android.content.Context

/**
 * The probe factory used when the VPN config names none: it checks the device's network
 * interface.
 */
class DefaultNetworkProbeFactory : NetworkProbeFactory {
    override fun createNetworkFullProbe(
        context: Context,
        router: VpnRouter,
        networkTypeSource: NetworkTypeSource
    ): NetworkFullProbe = NetworkFullProbe(listOf(OsNetworkProbe(networkTypeSource)))
}
