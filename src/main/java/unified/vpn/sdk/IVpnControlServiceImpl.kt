/*
 * Exposes VPN control to other processes as a Binder stub and forwards each call to the
 * UnifiedVpn, VpnRouter or UnifiedVpnListener it was built with. Most query, listener and update
 * calls are submitted to the shared executor. The Binder thread then blocks in waitForResult until
 * the task finishes, so a value or failure comes back through the same call. start, restart, stop
 * and updateConfig are queued with execute and return at once; their outcome reaches the caller
 * only through the IRemoteCompletableCallback. The remaining calls run directly on the calling
 * Binder thread.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * The constructor is internal, so only code in this module can create the stub. The companion
 * helpers reach all five dependencies through the instance they receive as a parameter.
 */
class IVpnControlServiceImpl internal constructor(
    private val vpnService: UnifiedVpn,
    private val vpnRouter: VpnRouter,
    private val vpnListener: UnifiedVpnListener,
    private val executor: ExecutorService,
    private val logger: Logger
) : IVpnControlService.Stub() {

    override fun bypassSocket(fileDescriptor: ParcelFileDescriptor): Boolean {
        // Inside the Callable lambda, this is the IVpnControlServiceImpl, not the lambda. So each
        // helper gets the binder whose fields it reads, and this pattern repeats in every submit
        // and execute below.
        return waitForNotNullResult(executor.submit(Callable { bypassSocketImpl(this, fileDescriptor) }))
    }

    override fun callBundleOperation(operation: Int, params: Bundle): Bundle? {
        // Runs on the Binder thread without going through the executor, so it is not ordered with
        // work queued there.
        return vpnService.callBundleOperation(operation, params)
    }

    override fun callVoidOperation(operation: Int, params: Bundle) {
        vpnService.callVoidOperation(operation, params)
    }

    override fun crashVpn() {
        vpnService.crashVpn()
    }

    override fun getConnectionStatus(): ConnectionStatus? {
        // A null status becomes an IllegalStateException from checkNotNull instead of a null reply
        // to the remote caller.
        return waitForNotNullResult(executor.submit(Callable { getConnectionStatusImpl(this) }))
    }

    override fun getLastStartCredentials(): VpnServiceCredentials? {
        // Uses waitForResult, not waitForNotNullResult, because getLastStartCredentialsImpl may
        // return null and that null is a valid answer here.
        return waitForResult(executor.submit(Callable { getLastStartCredentialsImpl(this) }))
    }

    override fun getLogDump(): String? {
        return waitForNotNullResult(executor.submit(Callable { getLogDumpImpl(this) }))
    }

    override fun getScannedConnectionsCount(fileName: String): Int {
        // The not-null check cannot fail here, because the helper returns a non-null Int. It only
        // keeps the call shape the same as the object-returning queries.
        return waitForNotNullResult(executor.submit(Callable { getScannedConnectionsCountImpl(this, fileName) }))
    }

    override fun getSessionScannedConnectionsCount(): Int {
        return waitForNotNullResult(executor.submit(Callable { getSessionScannedConnectionsCountImpl(this) }))
    }

    override fun getStartVpnTimestamp(): Long {
        return waitForNotNullResult(executor.submit(Callable { getStartVpnTimestampImpl(this) }))
    }

    override fun getState(): VpnState? {
        return waitForNotNullResult(executor.submit(Callable { getStateImpl(this) }))
    }

    override fun getTrafficStats(): TrafficStats? {
        return waitForNotNullResult(executor.submit(Callable { getTrafficStatsImpl(this) }))
    }

    override fun listenMessages(messageListener: IRemoteServerMessageListener) {
        // Blocks until the executor has run the registration, so the listener is already
        // registered with vpnListener when the remote call returns.
        waitForResult(executor.submit(Callable { listenMessagesImpl(this, messageListener) }))
    }

    override fun listenTraffic(trafficListener: IRemoteTrafficListener) {
        waitForResult(executor.submit(Callable { listenTrafficImpl(this, trafficListener) }))
    }

    override fun listenVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        waitForResult(executor.submit(Callable { listenVpnCallbackImpl(this, vpnCallback) }))
    }

    override fun listenVpnState(stateListener: IRemoteVpnStateListener) {
        waitForResult(executor.submit(Callable { listenVpnStateImpl(this, stateListener) }))
    }

    /**
     * Intercepts one transaction code before the generated Stub dispatch sees it.
     * LAST_CALL_TRANSACTION calls vpnService.onRevoke and reports the transaction as handled
     * without reading data or writing a reply. Every other code goes through normal AIDL dispatch.
     */
    public override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // The last transaction code is reserved to signal a revoke
        if (code == IBinder.LAST_CALL_TRANSACTION) {
            vpnService.onRevoke()
            return true
        }
        return super.onTransact(code, data, reply, flags)
    }

    override fun performReconnection() {
        vpnService.performReconnection()
    }

    override fun performStartVpnAlwaysOn() {
        // Waits for the executor task, so an exception thrown while starting always-on reaches the
        // caller through waitForResult.
        waitForResult(executor.submit(Callable { performStartVpnAlwaysOnImpl(this) }))
    }

    override fun removeMessageListener(messageListener: IRemoteServerMessageListener) {
        // Removal is also awaited, so after this call returns vpnListener has already processed
        // the removal.
        waitForResult(executor.submit(Callable { removeMessageListenerImpl(this, messageListener) }))
    }

    override fun removeTrafficListener(trafficListener: IRemoteTrafficListener) {
        waitForResult(executor.submit(Callable { removeTrafficListenerImpl(this, trafficListener) }))
    }

    override fun removeVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        waitForResult(executor.submit(Callable { removeVpnCallbackImpl(this, vpnCallback) }))
    }

    override fun removeVpnStateListener(stateListener: IRemoteVpnStateListener) {
        waitForResult(executor.submit(Callable { removeVpnStateListenerImpl(this, stateListener) }))
    }

    override fun requestVpnPermission(callback: IRemoteCompletableCallback) {
        // The remote callback is passed on unchanged; completion of the permission request is
        // reported through it, while this call itself only waits for the hand-off.
        waitForResult(executor.submit(Callable { requestVpnPermissionImpl(this, callback) }))
    }

    override fun resetScannedConnectionsCount() {
        waitForResult(executor.submit(Callable { resetScannedConnectionsCountImpl(this) }))
    }

    override fun restart(
        virtualLocation: String,
        reason: String,
        appPolicy: AppPolicy,
        extra: Bundle,
        remoteCallback: IRemoteCompletableCallback
    ) {
        // Adapts the remote callback to the local CompletableCallback interface. A RemoteException
        // from the other process is rethrown unchecked on whichever thread calls complete or
        // error.
        val callback = object : CompletableCallback {
            override fun complete() {
                try {
                    remoteCallback.onComplete()
                } catch (e: RemoteException) {
                    throw RuntimeException(e)
                }
            }

            override fun error(exception: VpnException) {
                try {
                    remoteCallback.onError(ExceptionContainer(exception))
                } catch (e: RemoteException) {
                    throw RuntimeException(e)
                }
            }
        }
        // execute does not return a Future, so nothing here can observe a failure. restartImpl
        // therefore catches every throwable itself and reports it through remoteCallback.
        executor.execute {
            restartImpl(this, virtualLocation, reason, appPolicy, extra, callback, remoteCallback)
        }
    }

    override fun start(
        virtualLocation: String,
        reason: String,
        appPolicy: AppPolicy,
        extra: Bundle,
        remoteCallback: IRemoteCompletableCallback
    ) {
        // Same adapter as in restart, so completion and errors of a start are delivered through
        // remoteCallback as onComplete or onError with an ExceptionContainer.
        val callback = object : CompletableCallback {
            override fun complete() {
                try {
                    remoteCallback.onComplete()
                } catch (e: RemoteException) {
                    throw RuntimeException(e)
                }
            }

            override fun error(exception: VpnException) {
                try {
                    remoteCallback.onError(ExceptionContainer(exception))
                } catch (e: RemoteException) {
                    throw RuntimeException(e)
                }
            }
        }
        executor.execute {
            startImpl(this, virtualLocation, reason, appPolicy, extra, callback, remoteCallback)
        }
    }

    override fun startPerformanceTest(ip: String, config: String) {
        vpnService.startPerformanceTest(ip, config)
    }

    override fun abortPerformanceTest() {
        vpnService.abortPerformanceTest()
    }

    override fun stop(@TrackingConstants.GprReason reason: String, remoteCallback: IRemoteCompletableCallback?) {
        // With a null remoteCallback the stop falls back to CompletableCallback.EMPTY. This means
        // stopImpl always receives a non-null callback, and its !! never sees null on this path.
        val callback = remoteCallback?.let {
            object : CompletableCallback {
                override fun complete() {
                    try {
                        it.onComplete()
                    } catch (e: RemoteException) {
                        throw RuntimeException(e)
                    }
                }

                override fun error(exception: VpnException) {
                    try {
                        it.onError(ExceptionContainer(exception))
                    } catch (e: RemoteException) {
                        throw RuntimeException(e)
                    }
                }
            }
        } ?: CompletableCallback.EMPTY
        // Queued like start and restart, so stop returns before the VPN has stopped and the remote
        // caller learns the result only through its callback, if one was given.
        executor.execute {
            stopImpl(this, reason, callback, remoteCallback)
        }
    }

    override fun update(notificationData: NotificationData) {
        // Blocks until vpnService.update has run for the notification data, so later calls from
        // the same caller see the update applied.
        waitForResult(executor.submit(Callable { updateImpl(this, notificationData) }))
    }

    override fun updateConfig(
        virtualLocation: String,
        reason: String,
        extra: Bundle,
        callback: IRemoteCompletableCallback
    ) {
        // Unlike start and stop, the remote callback is not wrapped here; updateConfigImpl passes
        // it straight to vpnService.updateConfig.
        executor.execute { updateConfigImpl(this, virtualLocation, reason, extra, callback) }
    }

    /**
     * Blocks the calling Binder thread until the task ends and then turns executor failures into
     * exceptions the remote side can receive. The cause is logged whenever it is present. A
     * RuntimeException cause is rethrown as it is. Any other cause, such as an IOException or an
     * Error, or a missing cause, becomes a RemoteException.
     */
    private fun <T> waitForResult(future: Future<T>): T {
        try {
            return future.get()
        } catch (e: ExecutionException) {
            val cause = e.cause
            if (cause != null) {
                logger.error(cause)
            }
            if (cause is RuntimeException) {
                throw cause
            }
            // The text is built from the ExecutionException, not from its cause. It holds that
            // wrapper's class name and message, then its stack trace rendered as an array string.
            throw RemoteException(
                """
                    ${e.javaClass.name}[${e.message}]
                    StackTrace:
                    ${e.stackTrace.contentToString()}
                    """.trimIndent()
            )
        } catch (e: InterruptedException) {
            // An interrupt while waiting is reported to the caller as a RemoteException with a
            // fixed message instead of the InterruptedException.
            throw RemoteException("Execution was interrupted on the server side")
        }
    }

    /**
     * Same as waitForResult, but a null result is rejected through checkNotNull instead of being
     * passed back to the remote caller.
     */
    private fun <T> waitForNotNullResult(future: Future<T>): T {
        val result = waitForResult(future)
        checkNotNull(result)
        return result
    }

    companion object {
        /**
         * Passes the raw integer descriptor to the router and then closes this process's
         * ParcelFileDescriptor before returning the router's answer.
         */
        private fun bypassSocketImpl(binder: IVpnControlServiceImpl, fileDescriptor: ParcelFileDescriptor): Boolean {
            val bypassSocket = binder.vpnRouter.bypassSocket(fileDescriptor.fd)
            fileDescriptor.close()
            return bypassSocket
        }

        private fun getConnectionStatusImpl(binder: IVpnControlServiceImpl): ConnectionStatus {
            return binder.vpnService.getConnectionStatus()
        }

        private fun getLastStartCredentialsImpl(binder: IVpnControlServiceImpl): VpnServiceCredentials? {
            return binder.vpnService.getLastStartCredentials()
        }

        private fun getLogDumpImpl(binder: IVpnControlServiceImpl): String {
            return binder.vpnService.getLogDump()
        }

        private fun getScannedConnectionsCountImpl(binder: IVpnControlServiceImpl, fileName: String): Int {
            return binder.vpnService.getScannedConnectionsCount(fileName)
        }

        private fun getSessionScannedConnectionsCountImpl(binder: IVpnControlServiceImpl): Int {
            // Reads a property on vpnService rather than calling a getter with arguments, unlike
            // getScannedConnectionsCountImpl, which is keyed by fileName.
            return binder.vpnService.sessionScannedConnectionsCount
        }

        private fun getStartVpnTimestampImpl(binder: IVpnControlServiceImpl): Long {
            return binder.vpnService.getStartVpnTimestamp()
        }

        private fun getStateImpl(binder: IVpnControlServiceImpl): VpnState {
            return binder.vpnService.getState()
        }

        private fun getTrafficStatsImpl(binder: IVpnControlServiceImpl): TrafficStats {
            // Returns whatever TrafficStats object vpnService exposes. The not-null check in
            // getTrafficStats is the only guard on it.
            return binder.vpnService.trafficStats
        }

        private fun listenMessagesImpl(binder: IVpnControlServiceImpl, messageListener: IRemoteServerMessageListener) {
            binder.vpnListener.listenMessages(messageListener)
        }

        private fun listenTrafficImpl(binder: IVpnControlServiceImpl, trafficListener: IRemoteTrafficListener) {
            binder.vpnListener.listenTraffic(trafficListener)
        }

        private fun listenVpnCallbackImpl(binder: IVpnControlServiceImpl, vpnCallback: IRemoteVpnDataCallback) {
            binder.vpnListener.listenVpnCallback(vpnCallback)
        }

        private fun listenVpnStateImpl(binder: IVpnControlServiceImpl, stateListener: IRemoteVpnStateListener) {
            binder.vpnListener.listenVpnState(stateListener)
        }

        private fun performStartVpnAlwaysOnImpl(binder: IVpnControlServiceImpl) {
            binder.vpnService.performStartVpnAlwaysOn()
        }

        private fun removeMessageListenerImpl(binder: IVpnControlServiceImpl, messageListener: IRemoteServerMessageListener) {
            binder.vpnListener.removeMessageListener(messageListener)
        }

        private fun removeTrafficListenerImpl(binder: IVpnControlServiceImpl, trafficListener: IRemoteTrafficListener) {
            binder.vpnListener.removeTrafficListener(trafficListener)
        }

        private fun removeVpnCallbackImpl(binder: IVpnControlServiceImpl, vpnCallback: IRemoteVpnDataCallback) {
            binder.vpnListener.removeVpnCallback(vpnCallback)
        }

        private fun removeVpnStateListenerImpl(binder: IVpnControlServiceImpl, stateListener: IRemoteVpnStateListener) {
            binder.vpnListener.removeVpnStateListener(stateListener)
        }

        private fun requestVpnPermissionImpl(binder: IVpnControlServiceImpl, callback: IRemoteCompletableCallback) {
            binder.vpnService.requestVpnPermission(callback)
        }

        private fun resetScannedConnectionsCountImpl(binder: IVpnControlServiceImpl) {
            binder.vpnService.resetScannedConnectionsCount()
        }

        /**
         * Only exceptions thrown synchronously by vpnService.restart land in this catch. Failures
         * reported later go through callback instead. A caught throwable is logged, converted with
         * VpnException.cast and sent to remoteCallback directly, so a RemoteException raised while
         * reporting is caught here. In that case the original throwable, not the RemoteException,
         * is rethrown wrapped on the executor thread.
         */
        private fun restartImpl(
            binder: IVpnControlServiceImpl,
            virtualLocation: String,
            reason: String,
            appPolicy: AppPolicy,
            extra: Bundle,
            callback: CompletableCallback,
            remoteCallback: IRemoteCompletableCallback
        ) {
            try {
                binder.vpnService.restart(virtualLocation, reason, appPolicy, extra, callback)
            } catch (throwable: Throwable) {
                try {
                    binder.logger.error(throwable)
                    remoteCallback.onError(ExceptionContainer(VpnException.cast(throwable)))
                } catch (e: RemoteException) {
                    throw RuntimeException(throwable)
                }
            }
        }

        private fun startImpl(
            binder: IVpnControlServiceImpl,
            virtualLocation: String,
            reason: String,
            appPolicy: AppPolicy,
            extra: Bundle,
            callback: CompletableCallback,
            remoteCallback: IRemoteCompletableCallback
        ) {
            try {
                // The literal false is passed as the third argument of start; restart has no
                // matching parameter in its call.
                binder.vpnService.start(virtualLocation, reason, false, appPolicy, extra, callback)
            } catch (throwable: Throwable) {
                try {
                    binder.logger.error(throwable)
                    remoteCallback.onError(ExceptionContainer(VpnException.cast(throwable)))
                } catch (e: RemoteException) {
                    throw RuntimeException(throwable)
                }
            }
        }

        /**
         * Same error handling as restartImpl, except that remoteCallback may be null. With no
         * remote callback, a synchronous failure is only logged.
         */
        private fun stopImpl(binder: IVpnControlServiceImpl, reason: String, callback: CompletableCallback?, remoteCallback: IRemoteCompletableCallback?) {
            try {
                // The VpnException passed to stopVpn is derived from the reason string alone, so
                // each stop carries an exception that matches its reason.
                binder.vpnService.stopVpn(reason, callback!!, VpnException.fromReason(reason))
            } catch (throwable: Throwable) {
                try {
                    binder.logger.error(throwable)
                    remoteCallback?.onError(ExceptionContainer(VpnException.cast(throwable)))
                } catch (e: RemoteException) {
                    throw RuntimeException(throwable)
                }
            }
        }

        private fun updateImpl(binder: IVpnControlServiceImpl, notificationData: NotificationData) {
            binder.vpnService.update(notificationData)
        }

        /**
         * Follows the restartImpl pattern, but the same remote callback serves both the normal
         * path inside updateConfig and the error report here.
         */
        private fun updateConfigImpl(
            binder: IVpnControlServiceImpl,
            virtualLocation: String,
            reason: String,
            extra: Bundle,
            callback: IRemoteCompletableCallback
        ) {
            try {
                binder.vpnService.updateConfig(virtualLocation, reason, extra, callback)
            } catch (throwable: Throwable) {
                try {
                    binder.logger.error(throwable)
                    // Reports a synchronous updateConfig failure to the callback already given to
                    // vpnService, so the caller can receive onError for it.
                    callback.onError(ExceptionContainer(VpnException.cast(throwable)))
                } catch (e: RemoteException) {
                    throw RuntimeException(throwable)
                }
            }
        }
    }
}
