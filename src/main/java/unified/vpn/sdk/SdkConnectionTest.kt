/*
 * Starts the tunnel request, the full network probe and the status lookup together, then waits for
 * all three. Failures of the subtests are folded into the ProbeTestResult fields instead of being
 * passed on as they stand.
 */
package unified.vpn.sdk

import bolts.CancellationToken
import bolts.Task

/**
 * One round of tests over a live VPN connection: a request through the tunnel, the network
 * probes and the server the connection reached, run side by side.
 */
class SdkConnectionTest internal constructor(
    private val connectionProbe: SdkConnectionProbe,
    private val networkFullProbe: NetworkFullProbe,
    private val connectionStatusProvider: ConnectionStatusProvider
) {

    fun test(cancellationToken: CancellationToken): Task<ProbeTestResult> {
        val startedAt = System.currentTimeMillis()
        // The duration is taken when the tunnel request finishes. The whole task is kept so its
        // cancellation or error can still be read after whenAll.
        val connectionTask = connectionProbe.performTest(cancellationToken)
            .continueWith { task -> (System.currentTimeMillis() - startedAt) to task }
        val networkTask = networkFullProbe.probe()
        val statusTask = connectionStatusProvider.connectionStatus
        return Task.whenAll(listOf(connectionTask, networkTask, statusTask)).continueWith {
            val (durationMs, testTask) = connectionTask.result
            // For example, a test that failed with SocketTimeoutException is reported as
            // "SocketTimeoutException", while a finished test reports its own error, which may be
            // null.
            val connectionError = when {
                testTask.isCancelled -> "cancelled"
                testTask.isFaulted -> testTask.error.javaClass.simpleName
                else -> testTask.result?.error
            }
            val status = if (statusTask.isFaulted) null else statusTask.result
            ProbeTestResult(
                timestamp = startedAt,
                durationMs = durationMs,
                serverIp = status?.successIpName?.getIp() ?: "",
                connectionError = connectionError,
                networkResults = if (networkTask.isFaulted) emptyList() else networkTask.result
            )
        }
    }
}
