/*
 * Reports connection start and end events through a ConnectionEventsReporter built from the probes
 * and sources passed in, and reads the attempt id and traffic stats from the state holder. Before
 * a start report is sent, the load error to include is settled. It is taken directly when
 * credentials are present, and otherwise resolved through ServiceCredentials on the background
 * executor. One CancellationTokenSource guards the pending start report; it is replaced on each
 * start, and cancelReport and stopVpn cancel it.
 */
package unified.vpn.sdk

import android.os.Bundle
import bolts.CancellationToken
import bolts.CancellationTokenSource
import bolts.Task
import java.util.concurrent.ScheduledExecutorService

internal class ServiceReporter(
    private val stateHolder: StateHolder,
    executorService: ScheduledExecutorService,
    private val serviceCredentials: ServiceCredentials,
    reportingExceptionHandler: ReportingExceptionHandler,
    networkFullProbe: NetworkFullProbe,
    networkTypeSource: NetworkTypeSource,
    connectionStatusSource: ConnectionEventsReporter.ConnectionStatusSource
) {
    /**
     * Each reportConnectionStart cancels and replaces this source, so cancelling affects only the
     * most recent start report.
     */
    private var awaitReportingToken: CancellationTokenSource = CancellationTokenSource()

    private val connectionEventsReporter: ConnectionEventsReporter =
        ConnectionEventsReporter(
            networkFullProbe,
            connectionStatusSource,
            networkTypeSource,
            reportingExceptionHandler,
            executorService
        )

    companion object {
        // If the background lookup failed, task.result is null and that null is passed on; the
        // handler's return value becomes the error reported.
        private fun extractTrackingException(
            bundle: Bundle,
            task: Task<Exception?>
        ): Exception? {
            return VpnException.handleTrackingException(
                task.result,
                bundle
            )
        }

        // Runs only after the error task settles, so it reads the attempt id current at that
        // moment, not the one from when reportConnectionStart was called.
        private fun reportConnectionStartChained(
            serviceReporter: ServiceReporter,
            reason: String,
            connectionReportingConfig: ConnectionReportingConfig,
            token: CancellationToken,
            bundle: Bundle,
            domainsMap: Map<*, *>?,
            resolvedExceptionTask: Task<Exception?>
        ): Task<Unit> {
            return serviceReporter.connectionEventsReporter.reportConnectionStart(
                reason,
                connectionReportingConfig,
                serviceReporter.stateHolder.connectionAttemptId,
                token,
                bundle,
                resolvedExceptionTask.result,
                domainsMap
            )
        }
    }

    private fun reportingException(
        extra: Bundle,
        e: Exception?,
        trackingBundle: Bundle
    ): Task<Exception?> {
        return serviceCredentials.handleReportingException(extra, e)
            .continueWith { task -> extractTrackingException(trackingBundle, task) }
    }

    fun cancelReport() {
        awaitReportingToken.cancel()
    }

    fun reportConnectionEnd(
        vpnStarted: Boolean,
        eventConnectionStart: EventConnectionStart?,
        reason: String,
        e: Exception?
    ): Task<Unit> {
        // There are three cases: if the VPN never started, a task failed with a bare
        // RuntimeException is returned; a start event produces an end report with the current
        // traffic stats; no start event gives an empty success.
        return if (!vpnStarted) {
            Task.forError(RuntimeException())
        } else if (eventConnectionStart != null) {
            connectionEventsReporter.reportConnectionEnd(
                eventConnectionStart,
                reason,
                stateHolder.trafficStats,
                e
            )
        } else {
            Task.forResult(null)
        }
    }

    fun reportConnectionStart(
        config: ConnectionReportingConfig,
        extra: Bundle,
        reason: String,
        loadCredentialsTask: Task<VpnServiceCredentials>?,
        credentials: VpnServiceCredentials?
    ): Task<Unit> {
        // The earlier start report sees its token cancelled before the source is replaced.
        awaitReportingToken.cancel()
        awaitReportingToken = CancellationTokenSource()
        var domainsMap: Map<*, *>? = null
        val resolvedExceptionTask: Task<Exception?>
        val bundle: Bundle
        // With credentials, their tracking data and domain map go into the report, and the load
        // error is taken directly. Without them, the error is resolved on the background executor
        // and its tracking data is written into a new empty bundle.
        if (credentials != null) {
            bundle = credentials.trackingData
            // There is no background lookup on this branch; a null or unfaulted load task gives a
            // null error.
            resolvedExceptionTask = Task.forResult(loadCredentialsTask?.error)
            domainsMap = credentials.getDomainMap()
        } else {
            bundle = Bundle()
            resolvedExceptionTask = reportingException(
                extra,
                loadCredentialsTask?.error,
                bundle
            )
        }
        // Captured now so that the chained report uses this call's token, even if another start
        // replaces the source before the error task finishes.
        val token: CancellationToken = awaitReportingToken.token
        // continueWithTask runs whether the error task succeeded or failed; on failure t.result is
        // null, so the report is sent without an error.
        return resolvedExceptionTask.continueWithTask { t ->
            reportConnectionStartChained(
                this,
                reason,
                config,
                token,
                bundle,
                domainsMap,
                t
            )
        }
    }

    /**
     * Swallows anything cancel throws, so stopping the VPN is not interrupted by reporting
     * teardown.
     */
    fun stopVpn() {
        try {
            awaitReportingToken.cancel()
        } catch (th: Throwable) {
        }
    }
}
