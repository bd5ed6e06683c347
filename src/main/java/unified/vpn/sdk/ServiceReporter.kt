package unified.vpn.sdk

import android.os.Bundle
import d.AsyncTaskRunner
import d.CancellationToken
import d.CancellationTokenSource
import java.util.concurrent.ScheduledExecutorService

/**
 * Sends connection start and end events; one cancellation source bounds any pending start report.
 */
internal class ServiceReporter(
    private val stateHolder: StateHolder,
    executorService: ScheduledExecutorService,
    private val serviceCredentials: ServiceCredentials,
    reportingExceptionHandler: ReportingExceptionHandler,
    networkFullProbe: NetworkFullProbe,
    networkTypeSource: NetworkTypeSource,
    connectionStatusSource: ConnectionEventsReporter.ConnectionStatusSource
) {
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
        private fun extractTrackingException(
            bundle: Bundle,
            task: AsyncTaskRunner<Exception?>
        ): Exception? {
            return VpnException.handleTrackingException(
                task.result,
                bundle
            )
        }

        private fun reportConnectionStartChained(
            serviceReporter: ServiceReporter,
            reason: String,
            connectionReportingConfig: ConnectionReportingConfig,
            token: CancellationToken,
            bundle: Bundle,
            domainsMap: Map<*, *>?,
            resolvedExceptionTask: AsyncTaskRunner<Exception?>
        ): AsyncTaskRunner<Unit> {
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
        bundle: Bundle,
        e: Exception?,
        bundle2: Bundle
    ): AsyncTaskRunner<Exception?> {
        return serviceCredentials.handleReportingException(bundle, e)
            .continueWith { task -> extractTrackingException(bundle2, task) }
    }

    fun cancelReport() {
        awaitReportingToken.cancel()
    }

    fun reportConnectionEnd(
        vpnStarted: Boolean,
        eventConnectionStart: EventConnectionStart?,
        reason: String,
        e: Exception?
    ): AsyncTaskRunner<Unit> {
        // A VPN that never started yields a failed task; a missing start event means nothing is
        // reported, and the task holds a null result.
        return if (!vpnStarted) {
            AsyncTaskRunner.forError(RuntimeException())
        } else if (eventConnectionStart != null) {
            connectionEventsReporter.reportConnectionEnd(
                eventConnectionStart,
                reason,
                stateHolder.trafficStats,
                e
            )
        } else {
            AsyncTaskRunner.forResult(null)
        }
    }

    fun reportConnectionStart(
        config: ConnectionReportingConfig,
        extra: Bundle,
        reason: String,
        loadCredentialsTask: AsyncTaskRunner<VpnServiceCredentials>?,
        credentials: VpnServiceCredentials?
    ): AsyncTaskRunner<Unit> {
        // Cancels any start report still waiting, so only the latest connection attempt is
        // reported.
        awaitReportingToken.cancel()
        awaitReportingToken = CancellationTokenSource()
        var domainsMap: Map<*, *>? = null
        val resolvedExceptionTask: AsyncTaskRunner<Exception?>
        val bundle: Bundle
        // With credentials, their tracking data and domain map go into the report, and the load
        // error is taken directly. Without them, the error is resolved on the reporting executor
        // and its tracking data is written into a new empty bundle.
        if (credentials != null) {
            bundle = credentials.trackingData
            resolvedExceptionTask = AsyncTaskRunner.forResult(loadCredentialsTask?.error)
            domainsMap = credentials.getDomainMap()
        } else {
            bundle = Bundle()
            resolvedExceptionTask = reportingException(
                extra,
                loadCredentialsTask?.error,
                bundle
            )
        }
        // Captured now, so a later start or stop cancels this chain and not a newer one.
        val token: CancellationToken = awaitReportingToken.token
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

    fun stopVpn() {
        // Throwables from cancelling are ignored so stopping the VPN always continues.
        try {
            awaitReportingToken.cancel()
        } catch (th: Throwable) {
        }
    }
}
