/*
 * Builds SingleConnectionProbe instances that differ only in their connection info. The factory
 * holds the probe config, VPN, config source, connection test, status provider, results uploader
 * and scheduled executor once, and passes the same references to every probe it creates.
 */
package unified.vpn.sdk

import java.util.concurrent.ScheduledExecutorService

class ConnectionProbeFactory(
    private val config: ProbeConfig,
    private val remoteVpn: RemoteVpn,
    private val configSource: UnifiedSdkConfigSource,
    private val connectionTest: SdkConnectionTest,
    private val connectionStatusProvider: ConnectionStatusProvider,
    private val probeResultsUploader: ProbeResultsUploader,
    private val executorService: ScheduledExecutorService
) {
    /**
     * Each call constructs a new probe, so probes never share connection info, but they do share
     * the factory's executor and uploader.
     */
    fun createSingleConnectionProbe(
        connectionInfo: SdkConnectionInfo
    ): SingleConnectionProbe {
        return SingleConnectionProbe(
            config = config,
            configSource = configSource,
            remoteVpn = remoteVpn,
            connectionInfo = connectionInfo,
            connectionStatusProvider = connectionStatusProvider,
            probeResultsUploader = probeResultsUploader,
            connectionTest = connectionTest,
            executorService = executorService
        )
    }
}
