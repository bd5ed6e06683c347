/*
 * Wraps several concrete VPN transports and forwards most VpnTransport calls to the one held in
 * currentTransport. Before a start, prepareStartVpn reads switcher parameters from the bundle,
 * loads the transport configs synchronously and picks the config whose name matches the session's
 * transport, falling back to the first config. Transports are built lazily by the source factory
 * and cached by config name, so choosing the same name again reuses the earlier instance.
 * onStartVpn resolves the transport again from the credentials. While no transport is current, the
 * forwarding calls return neutral values such as an empty status, zero counts, empty probes or the
 * base class result.
 */
package unified.vpn.sdk

import android.os.Bundle
import kotlinx.coroutines.runBlocking
import java.util.HashMap

class SwitchableTransport(
    private val sourceFactory: SwitchableSourceFactory,
    private val switcherParametersReader: SwitcherParametersReader,
    private val configSource: UnifiedSdkConfigSource,
    private val socketProtector: SocketProtector,
    private val transportRoute: VpnRouter,
    private val probeRoute: VpnRouter,
    tunFactory: VpnTunFactory,
    transportErrorCollector: TransportErrorCollector
) : VpnTransport(tunFactory, transportErrorCollector) {

    /**
     * Cache of built transports keyed by TransportConfig.name; this class only adds to it, so each
     * name keeps the first transport built for it.
     */
    private val transportMap: MutableMap<String, VpnTransport> = HashMap()

    /**
     * Stays null until ensureTransport succeeds, and becomes null again if the factory returns
     * null for the chosen type.
     */
    @JvmField
    var currentTransport: VpnTransport? = null

    private fun selectTransport(
        switcherStartConfig: SwitcherStartConfig,
        transportConfigs: List<TransportConfig>?
    ): TransportConfig? {
        // With configs [a, b], a session transport of "b" picks b and "c" picks a; a null or empty
        // list gives null.
        return transportConfigs?.firstOrNull { transportConfig ->
            transportConfig.name == switcherStartConfig.sessionConfig.transport
        } ?: transportConfigs?.firstOrNull()
    }

    @Throws(InterruptedException::class, InvalidTransportException::class)
    private fun getTransportConfig(
        bundle: Bundle
    ): TransportConfig? {
        val switcherStartConfig = switcherParametersReader.read(bundle)
        // runBlocking blocks the calling thread until the suspending load finishes, which is why
        // InterruptedException is declared.
        val transportConfigs = runBlocking {
            configSource.loadTransports()
        }
        return selectTransport(switcherStartConfig, transportConfigs)
    }

    @Throws(InvalidTransportException::class)
    private fun ensureTransport(config: TransportConfig) {
        // A cache miss sets currentTransport to null before the factory call; if the factory also
        // returns null, nothing is cached and the next call tries again.
        currentTransport = transportMap[config.name]
        if (currentTransport == null) {
            val customTransport = sourceFactory.createTransport(
                config.vpnTransportClassSpec.type,
                transportRoute, probeRoute, socketProtector, vpnTunFactory, transportErrorCollector
            )
            currentTransport = customTransport
            if (customTransport != null) {
                transportMap[config.name] = currentTransport!!
            }
        }
    }

    override fun prepareStartVpn(bundle: Bundle) {
        // Any Throwable is logged and swallowed. If resolving the config fails, currentTransport
        // keeps its earlier value.
        try {
            val resolvedTransportConfig = getTransportConfig(bundle)
            resolvedTransportConfig?.let {
                //make sure it created only one
                ensureTransport(it)
            }
            currentTransport?.prepareStartVpn(bundle)
        } catch (err: Throwable) {
            LOGGER.error(err)
        }
    }

    @Throws(VpnException::class)
    override fun onStartVpn(credentials: VpnServiceCredentials) {
        ensureTransport(switcherParametersReader.transportConfig(credentials))
        // Without a transport, the failure is reported through notifyDisconnected rather than
        // thrown.
        currentTransport?.startVpn(credentials) ?: run {
            notifyDisconnected(InvalidTransportException())
        }
    }

    override fun onUpdateConfig(params: VpnServiceCredentials) {
        currentTransport?.updateConfig(params)
    }

    override fun startPerformanceTest(ip: String, config: String) {
        currentTransport?.startPerformanceTest(ip, config)
    }

    override fun abortPerformanceTest() {
        currentTransport?.abortPerformanceTest()
    }

    override fun onStopVpn() {
        currentTransport?.stopVpn()
    }

    override fun getConnectionStatus(): ConnectionStatus {
        // The return inside let leaves the method, so the run branch only runs when there is no
        // transport or its status is null.
        currentTransport?.connectionStatus?.let {
            return it
        } ?: run {
            return ConnectionStatus.empty()
        }
    }

    override fun isSupportsPersistTun(): Boolean {
        return currentTransport?.isSupportsPersistTun() ?: false
    }

    override fun getTransportName(): String {
        return currentTransport?.transportName ?: SwitchableTransport::class.java.name
    }

    override fun version(): String {
        return currentTransport?.version() ?: ""
    }

    override fun addTransportCallback(transportCallback: VpnTransportCallback) {
        // The callback is registered on this wrapper and on the delegate that is current at that
        // moment.
        super.addTransportCallback(transportCallback)
        currentTransport?.addTransportCallback(transportCallback)
    }

    override fun removeTransportCallback(transportCallback: VpnTransportCallback) {
        super.removeTransportCallback(transportCallback)
        currentTransport?.removeTransportCallback(transportCallback)
    }

    override fun getScannedConnectionsCount(fileName: String): Int {
        return currentTransport?.getScannedConnectionsCount(fileName) ?: 0
    }

    override fun resetScannedConnectionsCount() {
        currentTransport?.resetScannedConnectionsCount()
    }

    override fun getSessionScannedConnectionsCount(): Int {
        return currentTransport?.sessionScannedConnectionsCount ?: 0
    }

    override fun getCancelThreshold(): Long {
        // Falls back to the base class threshold when there is no transport or its threshold is
        // null.
        currentTransport?.cancelThreshold?.let {
            return it
        } ?: run {
            return super.getCancelThreshold()
        }
    }

    override fun getTransportSpecificProbes(): List<NetworkProbe> {
        currentTransport?.transportSpecificProbes?.let {
            return it
        } ?: run {
            return emptyList()
        }
    }

    override fun performBundleOperation(operation: Int, options: Bundle): Bundle {
        // Without a transport, the base class handles the operation.
        return currentTransport?.performBundleOperation(operation, options) ?: run {
            super.performBundleOperation(operation, options)
        }
    }

    override fun performVoidOperation(operation: Int, bundle: Bundle) {
        currentTransport?.performVoidOperation(operation, bundle)
    }

    companion object {
        private val LOGGER = Logger.create("SwitchableTransport")
    }
}
