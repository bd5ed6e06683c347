/*
 * Creates SdkNetworkLayer instances for DepsLocator, taking RemoteVpnBolts and
 * HttpClientConfigurer from it. The remote VPN's router is wrapped in a ControllableVpnRouter
 * whose flag depends on args.
 */
package unified.vpn.sdk

import android.content.Context

internal class SdkNetworkLayerFactory(
    private val context: Context
) : DepsLocator.DepsFactory<SdkNetworkLayer> {
    override fun create(args: Map<String, Any>?): SdkNetworkLayer {
        val remoteVpn = DepsLocator.instance().provide(RemoteVpnBolts::class.java)
        val clientConfigurator = DepsLocator.instance()
            .provide(HttpClientConfigurer::class.java)
        // The flag is false only when args maps "protected" to true. Null args or any other value
        // give true.
        return if (args?.get("protected") == true) {
            SdkNetworkLayer(
                context,
                clientConfigurator,
                ControllableVpnRouter(false, remoteVpn.delegate.vpnRouter)
            )
        } else {
            SdkNetworkLayer(
                context,
                clientConfigurator,
                ControllableVpnRouter(true, remoteVpn.delegate.vpnRouter)
            )
        }
    }
}
