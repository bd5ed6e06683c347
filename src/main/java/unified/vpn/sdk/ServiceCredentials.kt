package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import d.AsyncTaskRunner
import d.CancellationToken
import d.TaskCompletionSource
import g.DelegateConfig

/**
 * Wraps a credentials source adapter and a captive portal checker behind task-returning calls;
 * loads run on the credentials executor and reporting on the reporting executor.
 */
internal class ServiceCredentials(
    private val context: Context,
    private val vpnRouter: VpnRouter,
    captivePortalChecker: CaptivePortalChecker
) {

    // Starts with the default checker and is replaced by the one passed in.
    private var captivePortalChecker: CaptivePortalChecker = DefaultCaptivePortalChecker()

    private val credentialsSourceAdapter: CredentialsSourceAdapter =
        CredentialsSourceAdapter(context)

    /**
     * Replaces the default checker with the one passed in, so every check uses the caller's
     * checker.
     */
    init {
        this.captivePortalChecker = captivePortalChecker
    }

    companion object {
        private fun loadCredentialsSync(
            serviceCredentials: ServiceCredentials,
            virtualLocation: String,
            reason: String,
            connectionAttemptId: ConnectionAttemptId,
            appPolicy: AppPolicy,
            extra: Bundle,
            withCredentialsCallback: Boolean
        ): VpnServiceCredentials {
            return serviceCredentials.credentialsSourceAdapter.loadCredentials(
                virtualLocation,
                reason,
                connectionAttemptId,
                appPolicy,
                extra,
                withCredentialsCallback
            )
        }

        private fun loadCredentialsTestResult(
            serviceCredentials: ServiceCredentials,
            virtualLocation: String,
            reason: String,
            connectionAttemptId: ConnectionAttemptId,
            appPolicy: AppPolicy,
            extra: Bundle,
            withCredentialsCallback: Boolean
        ): DelegateConfig<VpnServiceCredentials, AsyncTaskRunner<VpnServiceCredentials>> {
            val credentials = serviceCredentials.credentialsSourceAdapter.loadCredentials(
                virtualLocation,
                reason,
                connectionAttemptId,
                appPolicy,
                extra,
                withCredentialsCallback
            )
            // Wraps the loaded credentials typed as VpnServiceCredentials so tests can inspect the
            // result.
            return DelegateConfig.create(
                VpnServiceCredentials::class.java,
                credentials as Any?
            )
        }

        private fun handleReportingError(
            serviceCredentials: ServiceCredentials,
            bundle: Bundle,
            e: Exception?
        ): Exception? {
            return serviceCredentials.credentialsSourceAdapter.getReportingParams(bundle, e)
        }

        private fun cancelCaptivePortalCheck(tcs: TaskCompletionSource<Void>) {
            tcs.setCancelled()
        }
    }

    /**
     * Passes the cancel straight to the adapter; tasks that have already finished keep their
     * results.
     */
    fun cancelLoad() {
        credentialsSourceAdapter.cancelLoad()
    }

    /**
     * Completes when the checker reports complete or error, or is cancelled through the token. If
     * starting the check throws, the returned task already holds a null result, so callers see the
     * check as passed.
     */
    fun checkCaptivePortal(extra: Bundle, token: CancellationToken): AsyncTaskRunner<Void> {
        val tcs = TaskCompletionSource<Void>()
        // Registered before the check starts, so a token cancelled earlier or during the check
        // still cancels the returned task.
        token.register { cancelCaptivePortalCheck(tcs) }
        return try {
            captivePortalChecker.checkCaptivePortal(
                context,
                vpnRouter,
                object : CompletableCallback {
                    override fun complete() {
                        tcs.setResult(null)
                    }

                    override fun error(e: VpnException) {
                        tcs.setError(e)
                    }
                },
                extra
            )
            tcs.task
        } catch (th: Throwable) {
            AsyncTaskRunner.forResult(null)
        }
    }

    /**
     * Runs on the reporting executor, so the adapter's reporting lookup never blocks the caller's
     * thread.
     */
    fun handleReportingException(extra: Bundle, e: Exception?): AsyncTaskRunner<Exception?> {
        return AsyncTaskRunner.call(
            {
                handleReportingError(
                    this,
                    extra,
                    e
                )
            }, AsyncTaskRunner.REPORTING_EXECUTOR, null
        )
    }

    /**
     * The load runs on the credentials executor; the cancellation token may be null.
     */
    fun loadCredentials(
        virtualLocation: String,
        reason: String,
        connectionAttemptId: ConnectionAttemptId,
        appPolicy: AppPolicy,
        extra: Bundle,
        withCredentialsCallback: Boolean,
        cancellationToken: CancellationToken?
    ): AsyncTaskRunner<VpnServiceCredentials> {
        return AsyncTaskRunner.call(
            {
                loadCredentialsSync(
                    this,
                    virtualLocation,
                    reason,
                    connectionAttemptId,
                    appPolicy,
                    extra,
                    withCredentialsCallback
                )
            }, AsyncTaskRunner.CREDENTIALS_EXECUTOR, cancellationToken
        )
    }

    @VisibleForTesting
    fun loadCredentialsTest(
        virtualLocation: String,
        reason: String,
        connectionAttemptId: ConnectionAttemptId,
        appPolicy: AppPolicy,
        extra: Bundle,
        withCredentialsCallback: Boolean,
        cancellationToken: CancellationToken?
    ): AsyncTaskRunner<DelegateConfig<VpnServiceCredentials, AsyncTaskRunner<VpnServiceCredentials>>> {
        return AsyncTaskRunner.call(
            {
                loadCredentialsTestResult(
                    this,
                    virtualLocation,
                    reason,
                    connectionAttemptId,
                    appPolicy,
                    extra,
                    withCredentialsCallback
                )
            }, AsyncTaskRunner.CREDENTIALS_EXECUTOR, cancellationToken
        )
    }

    /**
     * Starts a preload for the given location and hands back the same task unchanged, which may be
     * null.
     */
    fun requestPreloadCredentialsAfterSuccessfulConnect(
        loadCredentialsTask: AsyncTaskRunner<VpnServiceCredentials>?,
        virtualLocation: String,
        extra: Bundle
    ): AsyncTaskRunner<VpnServiceCredentials>? {
        credentialsSourceAdapter.preloadCredentials(virtualLocation, extra)
        return loadCredentialsTask
    }
}
