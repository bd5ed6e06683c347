package unified.vpn.sdk

import android.content.Context
import inflate.DelegateConfig

/**
 * Creates what a TransportConfig names: the transport (through its TransportFactory) and its own
 * credentials source.
 */
class SwitchableSourceFactory(
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") networkTypeSourceFactory: NetworkTypeSourceFactory
) {

    /**
     * The transport made by the TransportFactory class named, or null when it cannot be made.
     */
    fun createTransport(
        factoryClassName: String,
        transportRoute: VpnRouter,
        probeRoute: VpnRouter,
        socketProtector: SocketProtector,
        tunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector
    ): VpnTransport? {
        return try {
            // Needs a public no-argument constructor. A wrong name, a missing constructor or a
            // class that is not a TransportFactory all end in null.
            val factory = Class.forName(factoryClassName).getDeclaredConstructor().newInstance() as TransportFactory
            factory.create(context, socketProtector, transportRoute, probeRoute, tunFactory, transportErrorCollector)
        } catch (e: Throwable) {
            LOGGER.error(e, "Cannot create transport %s", factoryClassName)
            null
        }
    }

    /**
     * The credentials source a spec names (a Context constructor is preferred), or null.
     */
    @Suppress("UNCHECKED_CAST")
    fun createCredentialsSource(spec: DelegateConfig<out CredentialsSource>): CredentialsSource? =
        UnifiedSdkDeps.safeInflateWithContextOptional(context, spec as DelegateConfig<CredentialsSource>)

    companion object {
        private val LOGGER = Logger.create("SwitchableSourceFactory")
    }
}
