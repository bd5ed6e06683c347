/*
 * Builds a HydraTransport from the given tunnel factory and error collector, with its other
 * dependencies taken from DepsLocator.
 */
package unified.vpn.sdk

import android.content.Context

/**
 * Makes HydraTransport.
 */
class HydraTransportFactory : TransportFactory {

    override fun create(
        context: Context,
        socketProtector: SocketProtector,
        transportRoute: VpnRouter,
        probeRoute: VpnRouter,
        tunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector
    ): VpnTransport {
        val configs = DepsLocator.instance().provide(CarrierDepsHolder::class.java).configs
        // Template sources are tried in order, the remote config before the credentials' own
        // config; the patches run in the listed order, and the SNI map is empty.
        return HydraTransport(
            context,
            tunFactory,
            transportErrorCollector,
            listOf(ConfigApiHydraTemplate(configs), HydraTransport.CredentialsHydraTemplate),
            listOf(
                AuthConfigPatch(),
                SniPatch(),
                SslConfigPatch(),
                ConfigVersionPatch(context),
                LocalConfigPatcher(Logger.create("LocalConfigPatcher"), null)
            ),
            HydraConfigOptions(emptyMap()),
            DepsLocator.instance().provide(SwitcherParametersReader::class.java)
        )
    }
}
