package unified.vpn.sdk

import android.os.Bundle
import bolts.Task
import bolts.TaskCompletionSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Collects a snapshot of the current VPN session from the remote service and the switcher
 * parameters, with one builder step per part.
 */
internal class SessionInfoUseCase(
    private val remoteVpn: RemoteVpnBolts,
    private val switcherParametersReader: SwitcherParametersReader,
    private val scope: CoroutineScope
) {

    /**
     * Runs the five build steps one after another in the scope, and each step awaits its remote
     * task. If any step fails, the whole returned task fails with that error passed through
     * VpnException.castVpnException, and no partial SessionInfo is produced.
     */
    fun getStatus(): Task<SessionInfo> {
        return suspendToTask(scope) {
            SessionInfo.Builder().apply {
                buildStateTask(this)
                buildCredsStatus(this)
                buildTransportConfig(this)
                buildConnectionInfo(this)
                buildConnectedServerStatus(this)
            }.build()
        }
    }

    /**
     * Sets the state only when the remote state task yields a non-null value; otherwise the
     * builder keeps its default.
     */
    private suspend fun buildStateTask(builder: SessionInfo.Builder) {
        taskToSuspend(remoteVpn.state)?.run {
            builder.withState(this)
        }
    }

    /**
     * When last credentials exist, their custom params are read three ways (start config,
     * credentials and client info). Session config, transport, carrier and reason come from those
     * results.
     */
    private suspend fun buildCredsStatus(builder: SessionInfo.Builder) {
        val credentials = taskToSuspend(remoteVpn.lastCredentials)
        if (credentials != null) {
            val customParams = credentials.getCustomParams()
            val startConfig = switcherParametersReader.startConfigFromResponse(customParams)
            val creds = switcherParametersReader.credentialsFromResponse(customParams)
            val clientInfo = switcherParametersReader.clientInfo(customParams)
            builder
                .withSessionConfig(startConfig.sessionConfig)
                .withConfig(credentials.config)
                .withClientInfo(clientInfo)
                .withCarrier(clientInfo.carrierId)
                .withTransport(startConfig.sessionConfig.transport)
                .withCredentials(creds)
                .withReason(credentials.reason)
        } else {
            // Without credentials, the session config, config and transport are set blank and the
            // credentials null; client info, carrier and reason are left unset.
            builder
                .withSessionConfig(SessionConfig.empty())
                .withConfig("")
                .withTransport("")
                .withCredentials(null)
        }
    }

    private suspend fun buildTransportConfig(builder: SessionInfo.Builder) {
        // The last-config operation with an empty bundle; the transport config is only set when the
        // reply holds a string under that key.
        taskToSuspend(
            remoteVpn.transportBundleOperation(
                HydraTransport.OPERATION_LAST_CONFIG, Bundle.EMPTY
            )
        )?.let { it.getString(HydraTransport.EXTRA_LAST_CONFIG)?.run(builder::withTransportConfig) }
    }

    private suspend fun buildConnectionInfo(builder: SessionInfo.Builder) {
        // The status is set only when connectionStatus yields a value.
        taskToSuspend(remoteVpn.connectionStatus)?.run { builder.withStatus(this) }
    }

    /**
     * Fetches the credentials and status again on its own instead of reusing the results of the
     * earlier steps.
     */
    private suspend fun buildConnectedServerStatus(builder: SessionInfo.Builder) {
        val credentials = taskToSuspend(remoteVpn.lastCredentials)
        val status = taskToSuspend(remoteVpn.connectionStatus)
        // Placeholder with an empty IP and country, so the field is set even when a return below
        // exits early.
        builder.withConnectedServerInfo(ConnectedServerInfo("", ""))
        if (credentials != null && status != null) {
            val creds = switcherParametersReader.credentialsFromResponse(credentials.customParams)
            // Either return ends the whole method and keeps the placeholder: one when there is no
            // successful IP name, the other when no server in the credentials matches that IP and
            // domain.
            val ipName = status.successIpName ?: return
            val server = creds.findServerForIpName(ipName.ip, ipName.domain) ?: return
            // A server without a country gives an empty country string.
            builder.withConnectedServerInfo(ConnectedServerInfo(ipName.ip, server.country ?: ""))
        }
    }

    // Suspends until the task completes, resuming with its result or its error
    suspend fun <T> taskToSuspend(
        task: Task<T>
    ): T = suspendCancellableCoroutine { cont ->
        task.continueWith {
            // The task's error is thrown at the suspension point, so it propagates up through the
            // build step into getStatus.
            if (it.isFaulted) {
                cont.resumeWithException(it.error)
            } else {
                cont.resume(it.result)
            }
        }
    }

    // Runs the action in the scope and exposes its outcome as a task
    private fun <T> suspendToTask(
        scope: CoroutineScope, action: suspend () -> T
    ): Task<T> {
        // The source's task is handed back at once and completes only when the launched coroutine
        // finishes.
        val source = TaskCompletionSource<T>()
        scope.launch {
            // runCatching turns any throwable from the action, cancellation included, into an
            // error on the source.
            runCatching { action.invoke() }.fold(
                onSuccess = { source.setResult(it) },
                onFailure = { source.setError(VpnException.castVpnException(it)) }
            )
        }
        return source.task
    }
}
