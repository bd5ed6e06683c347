package unified.vpn.sdk

import bolts.CancellationTokenSource
import bolts.Task
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Tests one VPN connection on the [ProbeConfig] schedule: a round when started, then one every
 * `everySeconds`, each given up to `timeoutSeconds`. Each round's result is uploaded with the VPN
 * state and the connection attempt id, while analytics is enabled. The rounds read the connection
 * status through [SdkConnectionTest], so the status provider is not used here.
 */
class SingleConnectionProbe(
    private val config: ProbeConfig,
    private val configSource: UnifiedSdkConfigSource,
    remoteVpn: RemoteVpn,
    private val connectionInfo: SdkConnectionInfo,
    @Suppress("UNUSED_PARAMETER") connectionStatusProvider: ConnectionStatusProvider,
    private val probeResultsUploader: ProbeResultsUploader,
    private val connectionTest: SdkConnectionTest,
    private val executorService: ScheduledExecutorService
) {
    private val remoteVpn = RemoteVpnBolts(remoteVpn)
    private val cancellation = CancellationTokenSource()
    @Volatile
    private var rounds: ScheduledFuture<*>? = null

    fun start() {
        // Fixed delay counts from the end of each round, so a slow round pushes the next back
        // instead of piling up. For example, everySeconds 30 and a 10 s round start rounds 40 s
        // apart.
        rounds = executorService.scheduleWithFixedDelay({ runRound() }, 0, config.everySeconds, TimeUnit.SECONDS)
    }

    fun stop() {
        // The token is cancelled first so a running round skips its upload; cancel(false) lets
        // that round end without interrupting its waits.
        cancellation.cancel()
        rounds?.cancel(false)
    }

    private fun runRound() {
        // A throw here would end the schedule, so every failure is only logged.
        try {
            val token = cancellation.token
            // A null, false or timed-out analytics flag skips the round.
            if (token.isCancellationRequested || await(configSource.isAnalyticsEnabled()) != true) {
                return
            }
            val startedAt = System.currentTimeMillis()
            val test = connectionTest.test(token)
            // A test still running after timeoutSeconds, or one that failed, is reported as a
            // timeout.
            val result = if (test.waitForCompletion(config.timeoutSeconds, TimeUnit.SECONDS) && !test.isFaulted) {
                test.result
            } else {
                ProbeTestResult(startedAt, System.currentTimeMillis() - startedAt, "", "timeout", emptyList())
            }
            val state = await(remoteVpn.state)
            // Checked again after the waits, so a stop during them uploads nothing.
            if (token.isCancellationRequested || state == null) {
                return
            }
            // Missing credentials give ConnectionAttemptId.NULL rather than skipping the upload.
            val attemptId = await(remoteVpn.lastCredentials)?.connectionAttemptId ?: ConnectionAttemptId.NULL
            probeResultsUploader.testResultsUpload(state, attemptId, connectionInfo, listOf(result))
        } catch (e: Throwable) {
            ConnectionProbeService.LOGGER.error(e, "Connection probe round failed")
        }
    }

    private fun <T> await(task: Task<T>): T? {
        // Each wait is bounded by timeoutSeconds, and one round can make several such waits in a
        // row. An unfinished, failed or cancelled task gives null.
        task.waitForCompletion(config.timeoutSeconds, TimeUnit.SECONDS)
        return if (task.isCompleted && !task.isFaulted && !task.isCancelled) task.result else null
    }
}
