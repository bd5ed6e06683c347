/*
 * Turns credential loading, captive portal checking and the reporting-error lookup into bolts
 * tasks for the rest of the service. The public methods call the companion's static helpers, which
 * reach back into the instance's adapter. Loads and the reporting lookup run on the bolts
 * background executor. The captive portal check finishes through a callback that settles a task
 * completion source. Cancellation works in three places: a token given to a load stops a task that
 * has not yet started, cancelLoad asks the adapter itself to stop, and the portal check's token
 * cancels only the returned task.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import bolts.CancellationToken
import bolts.Task
import bolts.TaskCompletionSource
import inflate.DelegateConfig

/**
 * Wraps a credentials source adapter and a captive portal checker behind task-returning calls;
 * loads and reporting run on the bolts background executor.
 */
internal class ServiceCredentials(
    private val context: Context,
    private val vpnRouter: VpnRouter,
    captivePortalChecker: CaptivePortalChecker
) {

    // Starts with the default checker and is replaced by the one passed in.
    private var captivePortalChecker: CaptivePortalChecker = DefaultCaptivePortalChecker()

    /**
     * One adapter is built per instance from the context, and every load, preload, cancel and
     * reporting lookup below goes through it.
     */
    private val credentialsSourceAdapter: CredentialsSourceAdapter =
        CredentialsSourceAdapter(context)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block runs
     * after the field's default is set and the passed checker ends up as the final value.
     */
    init {
        this.captivePortalChecker = captivePortalChecker
    }

    companion object {
        /**
         * Runs on the background thread started by loadCredentials and blocks until the adapter
         * returns; any adapter exception propagates, and Task.call turns it into a faulted task.
         */
        private fun loadCredentialsSync(
            serviceCredentials: ServiceCredentials,
            virtualLocation: String,
            reason: String,
            connectionAttemptId: ConnectionAttemptId,
            appPolicy: AppPolicy,
            extra: Bundle,
            fromStored: Boolean
        ): VpnServiceCredentials {
            return serviceCredentials.credentialsSourceAdapter.loadCredentials(
                virtualLocation,
                reason,
                connectionAttemptId,
                appPolicy,
                extra,
                fromStored
            )
        }

        /**
         * Makes the same adapter call as loadCredentialsSync, then passes the result together with
         * the VpnServiceCredentials class to DelegateConfig.create for loadCredentialsTest.
         */
        private fun loadCredentialsTestResult(
            serviceCredentials: ServiceCredentials,
            virtualLocation: String,
            reason: String,
            connectionAttemptId: ConnectionAttemptId,
            appPolicy: AppPolicy,
            extra: Bundle,
            fromStored: Boolean
        ): DelegateConfig<VpnServiceCredentials> {
            val credentials = serviceCredentials.credentialsSourceAdapter.loadCredentials(
                virtualLocation,
                reason,
                connectionAttemptId,
                appPolicy,
                extra,
                fromStored
            )
            return DelegateConfig.create(
                VpnServiceCredentials::class.java,
                credentials
            )
        }

        /**
         * Returns whatever the adapter's getReportingParams yields for the bundle and error; a
         * null e is handed to the adapter as is.
         */
        private fun handleReportingError(
            serviceCredentials: ServiceCredentials,
            bundle: Bundle,
            e: Exception?
        ): Exception? {
            return serviceCredentials.credentialsSourceAdapter.getReportingParams(bundle, e)
        }

        /**
         * Uses trySet rather than set, so a cancel that arrives after the check has already
         * completed or failed is ignored instead of throwing.
         */
        private fun cancelCaptivePortalCheck(tcs: TaskCompletionSource<Void>) {
            tcs.trySetCancelled()
        }
    }

    fun cancelLoad() {
        credentialsSourceAdapter.cancelLoad()
    }

    fun checkCaptivePortal(extra: Bundle, token: CancellationToken): Task<Void> {
        val tcs = TaskCompletionSource<Void>()
        // Whichever comes first (token cancel, complete or error) settles the task; the later ones
        // are dropped because all three use trySet calls.
        token.register { cancelCaptivePortalCheck(tcs) }
        return try {
            captivePortalChecker.checkCaptivePortal(
                context,
                vpnRouter,
                object : CompletableCallback {
                    override fun complete() {
                        tcs.trySetResult(null)
                    }

                    override fun error(e: VpnException) {
                        tcs.trySetError(e)
                    }
                },
                extra
            )
            tcs.task
        } catch (th: Throwable) {
            // If the checker throws synchronously, the failure is swallowed and a task already
            // completed with null is returned, so callers see the same outcome as a passed check.
            Task.forResult(null)
        }
    }

    /**
     * Runs on the background executor, so the adapter's reporting lookup never blocks the caller's
     * thread.
     */
    fun handleReportingException(extra: Bundle, e: Exception?): Task<Exception?> {
        // The null token means this lookup cannot be cancelled; an exception from the adapter
        // becomes the task's error instead of reaching the caller.
        return Task.call(
            {
                handleReportingError(
                    this,
                    extra,
                    e
                )
            }, Task.BACKGROUND_EXECUTOR, null
        )
    }

    /**
     * The load runs on the background executor; the cancellation token may be null.
     */
    fun loadCredentials(
        virtualLocation: String,
        reason: String,
        connectionAttemptId: ConnectionAttemptId,
        appPolicy: AppPolicy,
        extra: Bundle,
        fromStored: Boolean,
        cancellationToken: CancellationToken?
    ): Task<VpnServiceCredentials> {
        // If the token is cancelled before the background callable starts, bolts returns a
        // cancelled task and the adapter is never called; the token does not interrupt a load that
        // is already running, and cancelLoad is the path that reaches the adapter.
        return Task.call(
            {
                loadCredentialsSync(
                    this,
                    virtualLocation,
                    reason,
                    connectionAttemptId,
                    appPolicy,
                    extra,
                    fromStored
                )
            }, Task.BACKGROUND_EXECUTOR, cancellationToken
        )
    }

    /**
     * Scheduling and cancellation are the same as in loadCredentials; only the result type
     * differs.
     */
    @VisibleForTesting
    fun loadCredentialsTest(
        virtualLocation: String,
        reason: String,
        connectionAttemptId: ConnectionAttemptId,
        appPolicy: AppPolicy,
        extra: Bundle,
        fromStored: Boolean,
        cancellationToken: CancellationToken?
    ): Task<DelegateConfig<VpnServiceCredentials>> {
        return Task.call(
            {
                loadCredentialsTestResult(
                    this,
                    virtualLocation,
                    reason,
                    connectionAttemptId,
                    appPolicy,
                    extra,
                    fromStored
                )
            }, Task.BACKGROUND_EXECUTOR, cancellationToken
        )
    }

    /**
     * Calls the adapter's preload for the location and returns the given task unchanged, even when
     * it is null, so the preload's own outcome never shows in the return value.
     */
    fun requestPreloadCredentialsAfterSuccessfulConnect(
        loadCredentialsTask: Task<VpnServiceCredentials>?,
        virtualLocation: String,
        extra: Bundle
    ): Task<VpnServiceCredentials>? {
        credentialsSourceAdapter.preloadCredentials(virtualLocation, extra)
        return loadCredentialsTask
    }
}
