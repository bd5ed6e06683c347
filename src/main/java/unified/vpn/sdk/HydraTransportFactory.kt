package unified.vpn.sdk

import android.content.Context

/**
 * Makes HydraTransport. Its class spec may pass the SNI lists and local config patches (a JSON
 * array of JsonPatch operations) that the Hydra config gets.
 */
class HydraTransportFactory @JvmOverloads constructor(
    private val snis: Map<String, List<String>> = emptyMap(),
    private val localConfigPatches: String? = null
) : TransportFactory {

    override fun create(
        context: Context,
        socketProtector: SocketProtector,
        transportRoute: VpnRouter,
        probeRoute: VpnRouter,
        tunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector
    ): VpnTransport {
        val configs = DepsLocator.instance().provide(CarrierDepsHolder::class.java).configs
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
                LocalConfigPatcher(Logger.create("LocalConfigPatcher"), localConfigPatches)
            ),
            HydraConfigOptions(snis),
            DepsLocator.instance().provide(SwitcherParametersReader::class.java)
        )
    }
}
