/*
 * Runs one Hydra engine session over a VPN tunnel. A start builds the config from the first
 * non-blank template the sources give, or "{}". It puts in the server addresses and applies each
 * patch in order, then opens the tunnel, writes its descriptor into the config and starts the
 * engine. Engine reports reach the transport callbacks only while running is true, and stop paths
 * clear that flag first. Connection errors collect in the current pool, which an idle state turns
 * into the disconnect error; a config update restarts the engine on the same tunnel.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import android.os.ParcelFileDescriptor
import org.json.JSONArray

/**
 * The Hydra transport: builds the engine config from the first template a [HydraTemplateSource]
 * gives (remote config section or the server credentials), applies the [HydraConfigPatch]es,
 * establishes the tunnel and starts the engine through [HydraApi]. What the engine reports
 * through its [HydraHeaderListener] goes to the transport callbacks.
 */
class HydraTransport(
    private val context: Context,
    tunFactory: VpnTunFactory,
    transportErrorCollector: TransportErrorCollector,
    private val templateSources: List<HydraTemplateSource>,
    private val patches: List<HydraConfigPatch>,
    private val options: HydraConfigOptions,
    private val switcherParametersReader: SwitcherParametersReader
) : VpnTransport(tunFactory, transportErrorCollector) {

    private val hydraApi = HydraApi.instance

    /**
     * Replaced at each start so errors from an earlier session do not shape the next disconnect
     * error.
     */
    @Volatile
    private var errorPool = HydraConnectionErrorPool()

    /** True from a start until a stop or the engine going idle. */
    @Volatile
    private var running = false

    /**
     * The open tunnel or null; closeTun is the only place that clears and closes it.
     */
    @Volatile
    private var tun: ParcelFileDescriptor? = null

    @Volatile
    private var sessionId = ""

    /** The config the engine was last started with. */
    @Volatile
    private var lastConfig = ""

    private val listener = object : HydraHeaderListener {
        override fun onHydraState(state: Int) {
            // Reports are dropped unless running, which every stop path clears before stopping the
            // engine.
            if (!running) {
                return
            }
            when (state) {
                HydraHeaderListener.STATE_CONNECTED -> notifyConnected()
                // Idle while running means the session ended on its own, so the tunnel is closed
                // and the collected errors go with the disconnect.
                HydraHeaderListener.STATE_IDLE -> {
                    running = false
                    closeTun()
                    notifyDisconnected(engineError())
                }
            }
        }

        override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
            if (running) {
                notifyTrafficUpdate(bytesTx, bytesRx)
            }
        }

        override fun onHydraError(code: Int, extra: String?) {
            // Errors are kept even when not running; they are read only when an idle state is
            // handled.
            errorPool.onHydraConnectionError(code, extra)
        }
    }

    @Throws(VpnException::class)
    override fun onStartVpn(credentials: VpnServiceCredentials) {
        hydraApi.loadHydraLibrary(context)
        // Any previous engine and tunnel are stopped first, so a repeated start does not leave
        // them open.
        stopEngine()
        errorPool = HydraConnectionErrorPool()
        sessionId = credentials.connectionAttemptId.id
        // The config is built before the tunnel is established, so a config error throws with no
        // tunnel open; a null tunnel counts as denied VPN permission.
        val config = buildConfig(credentials)
        val tunnel = vpnTunFactory.establish(credentials)
            ?: throw VpnPermissionDeniedException("The VPN tunnel was not established")
        tun = tunnel
        startEngine(config, tunnel)
    }

    override fun onUpdateConfig(credentials: VpnServiceCredentials) {
        // Does nothing when no tunnel is open, as before the first start or after a stop.
        val tunnel = tun ?: return
        try {
            val config = buildConfig(credentials)
            // Clearing running first makes the listener drop any idle state from this stop instead
            // of reporting a disconnect.
            running = false
            hydraApi.stopHydra()
            startEngine(config, tunnel)
        } catch (e: VpnException) {
            // A failed rebuild or restart ends the session: the tunnel is closed and a disconnect
            // is reported with the error.
            closeTun()
            notifyDisconnected(e)
        }
    }

    override fun onStopVpn() {
        stopEngine()
    }

    override fun getConnectionStatus(): ConnectionStatus = ConnectionStatus(
        hydraApi.getConnectionInfo(CONNECTION_INFO_SUCCESS),
        hydraApi.getConnectionInfo(CONNECTION_INFO_FAIL),
        TRANSPORT_ID,
        sessionId,
        hydraApi.version
    )

    override fun getTransportName(): String = TRANSPORT_ID

    override fun performBundleOperation(operation: Int, options: Bundle): Bundle =
        if (operation == OPERATION_LAST_CONFIG) {
            // The config of the last start, including the tunnel descriptor; empty before any
            // start.
            Bundle().apply { putString(EXTRA_LAST_CONFIG, lastConfig) }
        } else {
            super.performBundleOperation(operation, options)
        }

    override fun version(): String = hydraApi.version

    override fun startPerformanceTest(ip: String, config: String) {
        hydraApi.startPerformanceTest(ip, config)
    }

    override fun abortPerformanceTest() {
        hydraApi.abortPerformanceTest()
    }

    override fun getScannedConnectionsCount(fileName: String): Int = hydraApi.getScannedConnectionsCount(fileName)

    override fun resetScannedConnectionsCount() {
        hydraApi.resetScannedConnectionsCount()
    }

    override fun getSessionScannedConnectionsCount(): Int = hydraApi.sessionScannedConnectionsCount

    @Throws(VpnException::class)
    private fun startEngine(config: String, tunnel: ParcelFileDescriptor) {
        val patched = try {
            // The tunnel's descriptor number is written into the config at tun\fd; a failure
            // closes the tunnel.
            JsonPatchHelper(config).apply { patch("tun\\fd", tunnel.fd) }.getJson()
        } catch (e: Exception) {
            closeTun()
            throw VpnException("Invalid Hydra config", e)
        }
        // Set before startHydra so state reports arriving during the start are not dropped.
        running = true
        lastConfig = patched
        // A false return becomes a VpnTransportException with the engine's error code, after the
        // tunnel is closed.
        if (!hydraApi.startHydra(patched, false, false, false, context.cacheDir.absolutePath, null, listener)) {
            running = false
            closeTun()
            throw VpnTransportException(hydraApi.getError(), "Hydra did not start")
        }
    }

    private fun stopEngine() {
        if (running) {
            running = false
            hydraApi.stopHydra()
        }
        closeTun()
    }

    @Throws(VpnException::class)
    private fun buildConfig(credentials: VpnServiceCredentials): String {
        val params = credentials.customParams
        val startConfig = switcherParametersReader.startConfigFromResponse(params)
        val serverCredentials = switcherParametersReader.credentialsFromResponse(params)
            ?: throw VpnException("No server credentials for Hydra")
        val extras = Bundle()
        // Sources are asked in list order; a blank result counts as none, and if every source
        // gives none, "{}" is used.
        val template = templateSources.firstNotNullOfOrNull {
            it.read(startConfig.clientInfo, startConfig.sessionConfig, serverCredentials, extras)?.ifBlank { null }
        } ?: "{}"
        // What the sources put into extras is added to the attempt's tracking data.
        credentials.trackingData.putAll(extras)
        try {
            val helper = JsonPatchHelper(template)
            // The server list is set to the credentials' server addresses, in their order, before
            // any patch runs.
            helper.patch("modules\\tranceport\\servers", JSONArray(serverCredentials.servers.map { it.address }))
            // Patches share one helper and run in list order, so each sees the changes of those
            // before it.
            for (patch in patches) {
                patch.apply(helper, options, serverCredentials)
            }
            return helper.getJson()
        } catch (e: Exception) {
            throw VpnException("Invalid Hydra config", e)
        }
    }

    private fun engineError(): VpnTransportException {
        val pool = errorPool
        val code = pool.getGenericError()
        val extras = pool.getExtrasForCode(code)
        // E.g. code 181 with extras "x" gives "Hydra error 181: x"; with empty extras, just "Hydra
        // error 181".
        return VpnTransportException(code, if (extras.isEmpty()) "Hydra error $code" else "Hydra error $code: $extras")
    }

    private fun closeTun() {
        val tunnel = tun
        // Clearing the field before closing makes a second call a no-op; a close failure is only
        // logged.
        tun = null
        try {
            tunnel?.close()
        } catch (e: Exception) {
            LOGGER.error(e)
        }
    }

    /**
     * The Hydra config the backend sends with the server credentials.
     */
    object CredentialsHydraTemplate : HydraTemplateSource {
        /**
         * Returns the config carried in the credentials, which may be null.
         */
        override fun read(
            clientInfo: ClientInfo,
            sessionConfig: SessionConfig,
            credentials: PartnerApiCredentials,
            extras: Bundle
        ): String? = credentials.config
    }

    companion object {
        /** The name of the Hydra transport config (SessionConfig's transport). */
        const val TRANSPORT_ID = "hydra"
        private const val CONNECTION_INFO_SUCCESS = 0
        private const val CONNECTION_INFO_FAIL = 1
        internal const val OPERATION_LAST_CONFIG = 1
        internal const val EXTRA_LAST_CONFIG = "extra:last:config"
        private val LOGGER = Logger.create("HydraTransport")
    }
}
