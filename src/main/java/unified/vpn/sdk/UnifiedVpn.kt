/*
 * Drives the VPN connection of the service. Public calls post their work onto the scheduled
 * executor, where startVpn chains the permission request, the captive-portal check, credential
 * loading and the transport start as bolts tasks under one cancellation token. Transport callbacks
 * arrive through the VpnTransportCallback methods, which also hop onto the executor: a disconnect
 * during a start fails connectedSource, and one after a start goes to onTransportError. Failures
 * pass through handleError, which asks the SDK-wide and transport-specific handlers in turn and
 * schedules reconnectNow after a fixed delay. The fields hold the current start, the connection
 * and any pending reconnection.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.RemoteException
import bolts.CancellationToken
import bolts.CancellationTokenSource
import bolts.Continuation
import bolts.Task
import bolts.TaskCompletionSource
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The VPN of the VPN service. A start goes through CONNECTING_PERMISSIONS, CONNECTING_CREDENTIALS
 * and CONNECTING_VPN to CONNECTED; a stop through DISCONNECTING to IDLE. A failed start or a
 * transport error goes to the reconnect exception handlers: when reconnection is enabled and one
 * handles it, the VPN waits in PAUSED and starts again, otherwise it ends in IDLE with the error.
 * All state changes run on [executor].
 */
internal class UnifiedVpn(
    private val vpnService: AFVpnService,
    private val transport: VpnTransport,
    private val stateHolder: StateHolder,
    private val clientNotifier: ClientNotifier,
    private val servicePermissions: ServicePermissions,
    private val serviceCredentials: ServiceCredentials,
    private val serviceReporter: ServiceReporter,
    private val startArgumentsHelper: StartArgumentsHelper,
    private val reconnectSettings: ReconnectSettings,
    private val reconnectTransportConfigReader: ReconnectTransportConfigReader,
    private val reconnectionPrefs: ReconnectionPrefs,
    private val configSource: UnifiedSdkConfigSource,
    private val transportErrorCollector: TransportErrorCollector,
    private val executor: ScheduledExecutorService,
    private val logger: Logger
) : VpnTransportCallback {

    /** The start in progress; replaced by a new start, cleared by a stop. */
    private var startToken: CancellationTokenSource? = null
    /**
     * Completes when the transport reports the connection; it is non-null only while a start waits
     * in connectTransport, which is how onDisconnected tells a failed start from a dropped
     * connection.
     */
    private var connectedSource: TaskCompletionSource<Void>? = null
    /**
     * Arguments of the latest start; updateConfig and the reconnect handlers build on them.
     */
    private var startArguments: VpnStartArguments? = null
    /**
     * Set once a start succeeds; reportEnd consumes it, so each connection's end is reported at
     * most once.
     */
    private var startEvent: EventConnectionStart? = null
    private var lastCredentials: VpnServiceCredentials? = null
    private var notificationData: NotificationData? = null
    /**
     * Counts consecutive reconnections; a caller's start resets it, but reconnectNow calls
     * startVpn directly and leaves it as it is, so handlers see how many retries came before.
     */
    private var reconnectAttempt = 0
    /**
     * A pending reconnection: the arguments the handler returned and the caller's callback, which
     * only the retried start completes or fails.
     */
    private var reconnection: Pair<VpnStartArguments, CompletableCallback>? = null
    private var reconnectFuture: ScheduledFuture<*>? = null
    /**
     * Counts successful connections of this instance and is passed to reconnectionPrefs with each
     * connect time.
     */
    private var callNumber = 0L

    val sessionScannedConnectionsCount: Int
        get() = transport.sessionScannedConnectionsCount

    val trafficStats: TrafficStats
        get() = stateHolder.trafficStats

    init {
        // A new instance has no reconnection pending, so a flag left set earlier is cleared.
        reconnectionPrefs.isScheduled = false
    }

    fun start(
        virtualLocation: String,
        @TrackingConstants.GprReason reason: String,
        fromStored: Boolean,
        appPolicy: AppPolicy,
        extra: Bundle,
        callback: CompletableCallback
    ) {
        // Resetting the counter here means that only the starts made by reconnectNow count as
        // retries.
        execute(callback) {
            reconnectAttempt = 0
            startVpn(virtualLocation, reason, fromStored, appPolicy, extra, callback)
        }
    }

    /**
     * A start that first ends the current connection.
     */
    fun restart(
        virtualLocation: String,
        @TrackingConstants.GprReason reason: String,
        appPolicy: AppPolicy,
        extra: Bundle,
        callback: CompletableCallback
    ) {
        // startVpn always ends the current connection first, so this differs from start only in
        // never using stored credentials.
        start(virtualLocation, reason, false, appPolicy, extra, callback)
    }

    fun stopVpn(@TrackingConstants.GprReason reason: String, callback: CompletableCallback, exception: VpnException) {
        execute(callback) {
            // finish returns at once when the VPN is idle with nothing pending; the callback
            // completes either way.
            finish(reason, exception, false)
            callback.complete()
        }
    }

    /**
     * The system took the VPN away (another VPN started or the user revoked it).
     */
    fun onRevoke() {
        execute(CompletableCallback.EMPTY) {
            // true makes finish also pass the revocation to clients as an error.
            finish(TrackingConstants.GprReasons.M_SYSTEM, VpnPermissionRevokedException(), true)
        }
    }

    fun performReconnection() {
        execute(CompletableCallback.EMPTY) { reconnectNow() }
    }

    /**
     * Starts with the last start arguments, as the system does for an always-on VPN.
     */
    fun performStartVpnAlwaysOn() {
        // With nothing stored, the VPN starts with an empty location, a policy for all apps and
        // empty extras.
        val stored = startArgumentsHelper.loadStartArguments()
        start(
            stored?.virtualLocation ?: "",
            TrackingConstants.GprReasons.M_SYSTEM,
            false,
            stored?.appPolicy ?: AppPolicy.forAll(),
            stored?.extra ?: Bundle(),
            CompletableCallback.EMPTY
        )
    }

    fun updateConfig(
        virtualLocation: String,
        @TrackingConstants.GprReason reason: String,
        extra: Bundle,
        callback: IRemoteCompletableCallback
    ) {
        executor.execute {
            val arguments = startArguments
            // Needs a running connection and its start arguments; otherwise the remote callback
            // fails at once.
            if (!stateHolder.isStarted() || arguments == null) {
                notifyRemote(callback, VpnException("VPN is not connected"))
                return@execute
            }
            // Loads credentials for the new location with the current attempt id and app policy,
            // without stored credentials and with no cancellation token, then passes them to the
            // transport.
            serviceCredentials.loadCredentials(
                virtualLocation, reason, stateHolder.connectionAttemptId, arguments.appPolicy, extra, false, null
            ).continueWith(Continuation<VpnServiceCredentials, Unit> { task ->
                if (task.isFaulted || task.isCancelled) {
                    // A cancelled load carries no error, so the callback gets a
                    // ConnectionCancelledException.
                    notifyRemote(callback, VpnException.cast(task.error ?: ConnectionCancelledException()))
                } else {
                    lastCredentials = task.result
                    transport.updateConfig(task.result)
                    notifyRemote(callback, null)
                }
            }, executor)
        }
    }

    fun requestVpnPermission(callback: IRemoteCompletableCallback) {
        // Uses a fresh token, so no stop can cancel this request; a cancelled request is reported
        // as denied.
        servicePermissions.start(CancellationTokenSource().token)
            .continueWith(Continuation<Void, Unit> { task ->
                when {
                    task.isCancelled -> notifyRemote(callback, VpnPermissionDeniedException())
                    task.isFaulted -> notifyRemote(callback, VpnException.cast(task.error))
                    else -> notifyRemote(callback, null)
                }
            })
    }

    fun update(notificationData: NotificationData) {
        this.notificationData = notificationData
        // The data is kept for later states either way; it is shown now only when the VPN is not
        // idle, because changeState hides the notification on IDLE.
        if (stateHolder.state != VpnState.IDLE) {
            vpnService.showNotification(notificationData)
        }
    }

    fun getState(): VpnState = stateHolder.state

    fun getStartVpnTimestamp(): Long = stateHolder.startVpnTimestamp

    fun getConnectionStatus(): ConnectionStatus = transport.connectionStatus

    fun getLastStartCredentials(): VpnServiceCredentials? = lastCredentials

    /**
     * Path of a file with the SDK log.
     */
    fun getLogDump(): String = logger.getLogDump(vpnService.cacheDir)?.absolutePath ?: ""

    fun getScannedConnectionsCount(fileName: String): Int = transport.getScannedConnectionsCount(fileName)

    fun resetScannedConnectionsCount() {
        transport.resetScannedConnectionsCount()
    }

    fun callBundleOperation(operation: Int, params: Bundle): Bundle = transport.performBundleOperation(operation, params)

    fun callVoidOperation(operation: Int, params: Bundle) {
        transport.performVoidOperation(operation, params)
    }

    fun startPerformanceTest(ip: String, config: String) {
        transport.startPerformanceTest(ip, config)
    }

    fun abortPerformanceTest() {
        transport.abortPerformanceTest()
    }

    /**
     * Makes the engine fail as a native crash would; the transport reports the error.
     */
    fun crashVpn() {
        HydraApi.instance.crashHydraVpn()
    }

    override fun onConnected() {
        // trySetResult ignores a source that is already cancelled or failed, for example after a
        // stop.
        executor.execute { connectedSource?.trySetResult(null) }
    }

    override fun onDisconnected(e: VpnException) {
        executor.execute {
            val source = connectedSource
            // With no start waiting, a disconnect while started is a transport error; otherwise it
            // is ignored.
            if (source == null) {
                if (stateHolder.isStarted()) {
                    onTransportError(e)
                }
            } else if (!source.trySetError(e)) {
                // Connected just before: handle it once the start has finished.
                executor.execute {
                    // Posted again so that the start's own completion can run first; it is handled
                    // only if the VPN is still started by then.
                    if (stateHolder.isStarted()) {
                        onTransportError(e)
                    }
                }
            }
        }
    }

    override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
        // Traffic is not passed on while the VPN is not started.
        if (stateHolder.isStarted()) {
            clientNotifier.onTrafficUpdate(bytesTx, bytesRx)
        }
    }

    private fun startVpn(
        virtualLocation: String,
        reason: String,
        fromStored: Boolean,
        appPolicy: AppPolicy,
        extra: Bundle,
        callback: CompletableCallback
    ) {
        // Ends whatever came before; this also fails the callback of a pending reconnection with
        // ConnectionCancelledException.
        endCurrent(reason)
        stateHolder.startConnection()
        val attemptId = stateHolder.connectionAttemptId
        val arguments = startArgumentsHelper.buildVpnStartArguments(virtualLocation, reason, appPolicy, extra, attemptId)
        // Stored so that performStartVpnAlwaysOn can start again with the same arguments.
        startArgumentsHelper.storeStartArguments(arguments)
        startArguments = arguments
        // Errors are collected per start, so the log of a failed start shows only this attempt's
        // transport errors.
        transportErrorCollector.clear()
        // A fresh token per start; continueWith compares it with startToken to tell whether a stop
        // or a newer start has replaced this one.
        val tokenSource = CancellationTokenSource()
        startToken = tokenSource
        val token = tokenSource.token
        val startTime = System.currentTimeMillis()
        // Kept outside the chain so the report can include the credential task and the credentials
        // even when a later step fails.
        var credentialsTask: Task<VpnServiceCredentials>? = null
        var credentials: VpnServiceCredentials? = null

        // Each onSuccessTask step runs on the executor and is skipped once the token is cancelled
        // or an earlier step fails, so a failure or a cancellation passes straight to
        // continueWith.
        changeState(VpnState.CONNECTING_PERMISSIONS)
        servicePermissions.start(token)
            .onSuccessTask(Continuation<Void, Task<Void>> {
                changeState(VpnState.CONNECTING_CREDENTIALS)
                serviceCredentials.checkCaptivePortal(arguments.extra, token)
            }, executor, token)
            .onSuccessTask(Continuation<Void, Task<VpnServiceCredentials>> {
                serviceCredentials.loadCredentials(
                    virtualLocation, reason, attemptId, appPolicy, arguments.extra, fromStored, token
                ).also { credentialsTask = it }
            }, executor, token)
            .onSuccessTask(Continuation<VpnServiceCredentials, Task<Void>> { task ->
                credentials = task.result
                connectTransport(task.result, token)
            }, executor, token)
            .continueWith(Continuation<Void, Unit> { task ->
                if (tokenSource !== startToken) {
                    // A stop or another start took over.
                    callback.error(ConnectionCancelledException())
                    // The callback fails, but the state and the reports are left to whatever
                    // replaced this start.
                    return@Continuation
                }
                // Clearing both marks the start as over, so a later onDisconnected goes to
                // onTransportError.
                startToken = null
                connectedSource = null
                val config = ConnectionReportingConfig(EventConnectionStart(), startTime)
                if (task.isCancelled || task.isFaulted) {
                    // A cancellation carries no error, so it becomes a
                    // ConnectionCancelledException.
                    val e = if (task.isFaulted) VpnException.cast(task.error) else ConnectionCancelledException()
                    logger.error(e, "Start failed, transport errors: %s", transportErrorCollector.getErrors())
                    serviceReporter.reportConnectionStart(config, arguments.extra, reason, credentialsTask, credentials)
                    // The transport is stopped before the handlers decide, so a retry begins from
                    // a stopped transport.
                    transport.stopVpn()
                    handleError(arguments, e, callback)
                } else {
                    startEvent = config.event
                    stateHolder.onVpnConnected()
                    callNumber++
                    reconnectionPrefs.updateConnect(System.currentTimeMillis(), callNumber)
                    changeState(VpnState.CONNECTED)
                    serviceReporter.reportConnectionStart(config, arguments.extra, reason, credentialsTask, credentials)
                    serviceCredentials.requestPreloadCredentialsAfterSuccessfulConnect(credentialsTask, virtualLocation, arguments.extra)
                    callback.complete()
                }
            }, executor)
    }

    /**
     * Starts the transport; the task completes when the transport reports the connection.
     */
    private fun connectTransport(credentials: VpnServiceCredentials, token: CancellationToken): Task<Void> {
        // Recorded before the transport starts, so getLastStartCredentials reflects this attempt
        // even if it fails.
        lastCredentials = credentials
        changeState(VpnState.CONNECTING_VPN)
        val source = TaskCompletionSource<Void>()
        connectedSource = source
        // Cancelling the start's token cancels the wait, which ends the chain as cancelled.
        token.register { source.trySetCancelled() }
        transport.prepareStartVpn(credentials.customParams)
        transport.addTransportCallback(this)
        transport.startVpn(credentials)
        // Again, in case the start picked another inner transport than prepareStartVpn did.
        transport.addTransportCallback(this)
        return source.task
    }

    private fun onTransportError(e: VpnException) {
        // Does nothing when no start has set arguments.
        val arguments = startArguments ?: return
        logger.error(e, "Transport error")
        // Reports the end before stopping; reportEnd sends a report only when a successful start
        // left startEvent.
        reportEnd(TrackingConstants.GprReasons.A_ERROR, e)
        transport.stopVpn()
        stateHolder.resetTimer()
        handleError(arguments, e, CompletableCallback.EMPTY)
    }

    private fun handleError(arguments: VpnStartArguments, e: VpnException, callback: CompletableCallback) {
        val state = stateHolder.state
        // Handlers are asked only when the stored reconnection flag is on; the first that accepts
        // the error wins, in the order exceptionHandlers gives.
        val handler = if (isReconnectionEnabled()) {
            exceptionHandlers().firstOrNull { it.canHandleException(arguments, e, state, reconnectAttempt) }
        } else {
            null
        }
        if (handler == null) {
            // With no handler, the VPN ends in IDLE, clients get the error and the start's
            // callback fails.
            finish(TrackingConstants.GprReasons.A_ERROR, e, true)
            callback.error(e)
            return
        }
        // The handler may return changed arguments, such as a session with another transport.
        val next = handler.handleException(arguments, e, reconnectAttempt)
        // The counter goes up after the call; on the first error, handlers see 0 and the log says
        // reconnection 1.
        reconnectAttempt++
        logger.info("Reconnection %d by %s", reconnectAttempt, handler.javaClass.simpleName)
        changeState(VpnState.PAUSED)
        // The caller's callback waits here until the retried start completes or fails it.
        reconnection = next to callback
        reconnectionPrefs.isScheduled = true
        // With RECONNECT_DELAY_MS at 1000, the retry runs one second after the error, unless
        // performReconnection runs it sooner or a stop cancels it.
        reconnectFuture = executor.schedule({ reconnectNow() }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS)
    }

    private fun reconnectNow() {
        // Does nothing when no reconnection is pending, so a scheduled run after
        // performReconnection has already retried has no effect.
        val (arguments, callback) = reconnection ?: return
        reconnection = null
        // Cancels the scheduled run when performReconnection calls this; when the scheduled run
        // calls it, cancel(false) does not interrupt it.
        reconnectFuture?.cancel(false)
        reconnectFuture = null
        reconnectionPrefs.isScheduled = false
        startVpn(
            arguments.virtualLocation,
            TrackingConstants.GprReasons.A_RECONNECT,
            false,
            arguments.appPolicy,
            arguments.extra,
            callback
        )
    }

    /**
     * Ends the start in progress, a pending reconnection or the connection, before a new start.
     */
    private fun endCurrent(reason: String) {
        cancelStart()
        cancelReconnection()
        reportEnd(reason, null)
        // The transport is stopped here only when the state is neither IDLE nor PAUSED; both paths
        // into PAUSED stop it beforehand.
        if (!stateHolder.isIdleOrPaused()) {
            transport.stopVpn()
        }
    }

    private fun finish(reason: String, e: VpnException, notifyError: Boolean) {
        // When the VPN is idle with no start or reconnection pending, there is nothing to end, so
        // no state change or error is sent.
        if (stateHolder.state == VpnState.IDLE && startToken == null && reconnection == null) {
            return
        }
        cancelStart()
        cancelReconnection()
        stateHolder.stopConnection()
        serviceCredentials.cancelLoad()
        servicePermissions.stop()
        serviceReporter.stopVpn()
        // Clients see DISCONNECTING, then IDLE once the transport has stopped and the end has been
        // reported.
        changeState(VpnState.DISCONNECTING)
        transport.stopVpn()
        reportEnd(reason, e)
        stateHolder.resetTimer()
        changeState(VpnState.IDLE)
        if (notifyError) {
            clientNotifier.notifyVpnError(e)
        }
    }

    private fun cancelStart() {
        // The connect wait is cancelled directly as well as through the token's registration;
        // trySetCancelled ignores the second attempt.
        connectedSource?.trySetCancelled()
        connectedSource = null
        try {
            startToken?.cancel()
        } catch (e: RuntimeException) {
            // A failing listener of the token does not stop the stop.
            logger.warning(e)
        }
        startToken = null
    }

    private fun reportEnd(reason: String, e: Exception?) {
        // The event is consumed, so endCurrent and finish cannot report the same connection's end
        // twice.
        val event = startEvent ?: return
        startEvent = null
        serviceReporter.reportConnectionEnd(true, event, reason, e)
    }

    private fun cancelReconnection() {
        reconnectFuture?.cancel(false)
        reconnectFuture = null
        reconnectionPrefs.isScheduled = false
        // The waiting caller learns that its start will not be retried.
        reconnection?.second?.error(ConnectionCancelledException())
        reconnection = null
    }

    private fun changeState(state: VpnState) {
        // Repeated states are dropped, so clients and the notification see only real changes.
        if (stateHolder.state == state) {
            return
        }
        stateHolder.state = state
        clientNotifier.notifyStateChanged(state)
        if (state == VpnState.IDLE) {
            vpnService.hideNotification()
        } else {
            // Notification data given through update takes priority over the service's default for
            // the state.
            vpnService.showNotification(notificationData ?: vpnService.defaultNotification(state))
        }
    }

    private fun isReconnectionEnabled(): Boolean {
        // Blocks the executor thread until the config source answers; any result other than true,
        // including a failed read, counts as disabled.
        val task = configSource.isReconnectionEnabled()
        task.waitForCompletion()
        return task.result == true
    }

    private fun exceptionHandlers(): List<ReconnectExceptionHandler> =
        reconnectSettings.getHandlers() + reconnectTransportConfigReader.read(transport.transportName)

    private fun notifyRemote(callback: IRemoteCompletableCallback, e: VpnException?) {
        // A RemoteException from the remote side is logged and not passed on.
        try {
            if (e == null) {
                callback.onComplete()
            } else {
                callback.onError(ExceptionContainer(e))
            }
        } catch (re: RemoteException) {
            logger.error(re)
        }
    }

    /**
     * Runs on the executor; anything the block throws fails the callback.
     */
    private fun execute(callback: CompletableCallback, block: () -> Unit) {
        executor.execute {
            try {
                block()
            } catch (t: Throwable) {
                logger.error(t)
                callback.error(VpnException.cast(t))
            }
        }
    }

    companion object {
        private const val RECONNECT_DELAY_MS = 1000L
    }
}
