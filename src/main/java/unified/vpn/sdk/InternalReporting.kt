/*
 * Reports VPN telemetry. It listens on the event bus, and when the VPN reaches CONNECTED it
 * fetches session info and schedules a node ping test two seconds later. That test measures
 * latency to the first server, sends a ConnectionTestEvent through the UCR tracker and records the
 * test in testFrequency. VPN errors become a ConnectionErrorEvent sent the same way. After the UCR
 * tracker accepts an event, it is also forwarded to the internal delegate if analytics is enabled;
 * that delegate is rebuilt from config at construction and on every ConfigUpdatedEvent.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.text.TextUtils
import bolts.Task
import com.google.gson.Gson
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

public class InternalReporting(
    private val configSource: UnifiedSdkConfigSource,
    private val delegateFactory: TelemetryDelegateFactory,
    private val latencyCalculator: LatencyCalculator,
    private val ucrTracker: UcrTracker,
    private val testFrequency: InternalTestFrequency,
    private val gson: Gson,
    eventBus: EventBus,
    private val sessionProvider: SessionProvider,
    private val executor: ScheduledExecutorService
) : BusListener {

    /**
     * Stays null until the config task in configure completes, so events tracked before then are
     * logged and skipped.
     */
    @Volatile
    private var internalDelegate: SdkTrackerDelegate? = null
    /**
     * Holds the most recently scheduled test, so a new test is scheduled only after the previous
     * one has run.
     */
    private var testFuture: ScheduledFuture<*>? = null

    interface SessionProvider {
        fun provide(): Task<SessionInfo>
    }

    init {
        // Registration comes before configure, so bus events may arrive while internalDelegate is
        // still null.
        eventBus.register(this)
        configure()
    }

    private fun configure() {
        configSource.internalTrackerDelegate()
            .continueWith({ config ->
                synchronized(this@InternalReporting) {
                    // Written under the instance lock; trackOnDelegate reads it under the same
                    // lock.
                    internalDelegate = delegateFactory.createDelegate(config.result)
                }
                null
            }, executor, null)
    }


    /**
     * Tracks the event on the internal delegate when analytics is enabled.
     */
    private fun trackOnDelegate(eventName: String, eventData: Bundle) {
        // The delegate is captured when the event is tracked, not when the analytics check
        // finishes, so a delegate swapped in meanwhile is not used for this event.
        var delegate: SdkTrackerDelegate? = null
        synchronized(this@InternalReporting) {
            delegate = internalDelegate
        }
        configSource.isAnalyticsEnabled()
            .continueWith { task ->
                if (task.result == true) {
                    if (delegate != null) {
                        LOGGER.verbose("Has delegate. Insert")
                        delegate?.track(eventName, eventData)
                    } else {
                        LOGGER.verbose("No tracking delegate. Skip")
                    }
                }
                null
            }
    }

    /**
     * Any event other than these three types is ignored.
     */
    override fun onReceiveEvent(event: Any) {
        if (event is VpnStateEvent) {
            reportOnVpnStateChanged(event)
        } else if (event is VpnErrorEvent) {
            reportOnVpnError(event)
        } else if (event is ConfigUpdatedEvent) {
            configure()
        }
    }

    private fun reportOnVpnStateChanged(event: VpnStateEvent) {
        // Only CONNECTED starts a test; every other state does nothing here.
        if (VpnState.CONNECTED == event.vpnState) {
            sessionProvider.provide().continueWith { sessionInfoTask ->
                val sessionInfo = sessionInfoTask.result
                // A null session result skips the test entirely.
                if (sessionInfo != null) {
                    test(
                        sessionInfo.connectionStatus.protocol,
                        sessionInfo.connectionStatus.sessionId,
                        sessionInfo.sessionConfig.location,
                        sessionInfo.credentials,
                        sessionInfo.connectionStatus,
                        sessionInfo.clientInfo
                    )
                }
                null
            }
        }
    }

    /**
     * Schedules a node ping test unless a previous one is still pending.
     */
    fun test(
        transport: String,
        sessionId: String,
        location: String,
        credentials: PartnerApiCredentials?,
        connectionStatus: ConnectionStatus,
        clientInfo: ClientInfo
    ) {
        // If a test is already pending, this call is dropped rather than queued, so repeated
        // CONNECTED events within two seconds produce one test.
        if (testFuture == null || (testFuture != null && testFuture!!.isDone)) {
            // The two-second delay runs on the shared scheduled executor, which also runs the
            // config and error work.
            testFuture = executor.schedule(
                Runnable {
                    onTestTask(
                        connectionStatus,
                        credentials,
                        location,
                        transport,
                        sessionId,
                        clientInfo
                    )
                }, 2, TimeUnit.SECONDS
            )
        }
    }

    private fun reportOnVpnError(event: VpnErrorEvent) {
        sessionProvider.provide()
            .continueWith { task ->
                val sessionInfo = task.result
                if (sessionInfo != null) {
                    reportConnectionError(sessionInfo, event.exception, executor)
                }
                null
            }
    }

    /**
     * Runs the error report on the given executor, so event building and tracking happen off the
     * calling thread; the returned task is not kept.
     */
    private fun reportConnectionError(sessionInfo: SessionInfo, exception: VpnException, executor: Executor) {
        Task.call(
            { onConnectionErrorTask(sessionInfo, exception) },
            executor, null
        )
    }

    private fun getClientIp(credentials: PartnerApiCredentials?): String {
        val clientIp = if (credentials == null) "" else credentials.clientIp
        // Falls back to a public IP lookup when credentials are missing or carry an empty
        // clientIp; for example, null credentials give "" and then getPublicIP().
        return if (TextUtils.isEmpty(clientIp)) AndroidExtensions.getPublicIP() else clientIp
    }

    private fun getClientCountry(credentials: PartnerApiCredentials?): String {
        return if (credentials == null) "" else credentials.userCountry
    }

    private fun getFirstServerIp(
        connectionStatus: ConnectionStatus,
        credentials: PartnerApiCredentials?
    ): String {
        val successInfo = connectionStatus.successInfo
        // Each loop returns on its first element, so this takes the first successful transport IP,
        // else the first credential server address, else "".
        for (transportInfo in successInfo) {
            return transportInfo.ip
        }
        if (credentials != null) {
            for (serverCredentials in credentials.servers) {
                return serverCredentials.address
            }
        }
        return ""
    }

    private fun getDestCountry(credentials: PartnerApiCredentials?): String {
        if (credentials != null) {
            // Destination country comes from the first credential server only, regardless of which
            // IP getFirstServerIp chose.
            for (serverCredentials in credentials.servers) {
                return serverCredentials.country
            }
        }
        return ""
    }

    private fun reportTestComplete(
        countryCode: String,
        serverIp: String,
        event: ConnectionTestEvent
    ) {
        val bundle = Bundle()
        bundle.putString(InternalTrackingTransport.KEY_ACTION, InternalTrackingTransport.VPN_NODE_PING)
        bundle.putString(InternalTrackingTransport.KEY_DATA, gson.toJson(event))
        // The callback receives the tracked bundle, but onTestCompleteTask sends event.toBundle()
        // to the delegate instead.
        ucrTracker.track(
            InternalTrackingTransport.ACTION_PERF,
            bundle,
            TRACKER_KEY
        ) { trackedBundle -> onTestCompleteTask(event, trackedBundle) }
        // Recorded right after the track call, keyed by the same location and server IP that
        // needTest checked in onTestTask.
        testFrequency.testCompleted(countryCode, serverIp)
    }

    /**
     * Reports a connection error through the UCR tracker.
     */
    private fun reportError(event: ConnectionErrorEvent) {
        val errorBundle = Bundle()
        errorBundle.putString(InternalTrackingTransport.KEY_ACTION, InternalTrackingTransport.ACTION_START_VPN)
        errorBundle.putString(InternalTrackingTransport.KEY_DATA, gson.toJson(event))
        ucrTracker.track(
            InternalTrackingTransport.ACTION_START_VPN,
            errorBundle,
            TRACKER_KEY
        ) { trackedBundle -> onReportErrorTask(trackedBundle) }
    }

    private fun onReportErrorTask(bundle: Bundle): Void? {
        // Unlike the test path, the error path forwards the tracked bundle itself to the delegate.
        trackOnDelegate(InternalTrackingTransport.ACTION_START_VPN, bundle)
        return null
    }

    private fun onTestCompleteTask(event: ConnectionTestEvent, bundle: Bundle): Void? {
        trackOnDelegate(InternalTrackingTransport.VPN_NODE_PING, event.toBundle())
        return null
    }

    private fun onTestTask(
        connectionStatus: ConnectionStatus,
        credentials: PartnerApiCredentials?,
        location: String,
        transport: String,
        sessionId: String,
        clientInfo: ClientInfo
    ) {
        val firstServerIp = getFirstServerIp(connectionStatus, credentials)
        // Skips the whole test, including the latency measurement, if this location and server
        // pair was tested within the TTL.
        if (testFrequency.needTest(location, firstServerIp)) {
            val clientIp = getClientIp(credentials)
            val clientCountry = getClientCountry(credentials)
            val destCountry = getDestCountry(credentials)
            // This latency measurement against the chosen server IP is the test itself.
            val latency = latencyCalculator.calculate(firstServerIp)
            val connectionTestEvent = ConnectionTestEvent.Builder()
                .setTransport(transport)
                .setSessionId(sessionId)
                .setClientIp(clientIp)
                .setClientCountry(clientCountry)
                .setDestCountry(destCountry)
                .setServerIp(firstServerIp)
                .setLat(latency)
                .setOptimal(location.isEmpty())
                .setTestName(InternalTrackingTransport.VPN_NODE_PING)
                .setClientInfo(clientInfo)
                .setCountryCode(location)
                .setCredentials(gson.toJson(credentials))
                .build()
            reportTestComplete(location, firstServerIp, connectionTestEvent)
        }
    }

    private fun onConnectionErrorTask(sessionInfo: SessionInfo, exception: VpnException): Void? {
        val credentials = sessionInfo.credentials
        // Client IP here uses the credentials value directly, with no public IP fallback; network
        // fields are left empty and the error code is fixed at 0.
        val connectionErrorEvent = ConnectionErrorEvent.Builder()
            .setClientInfo(sessionInfo.clientInfo)
            .setErrorVersion(InternalTrackingTransport.ERROR_VERSION)
            .setClientIP(if (credentials == null) "" else credentials.clientIp)
            .setServerIP(getFirstServerIp(sessionInfo.connectionStatus, sessionInfo.credentials))
            .setErrorData("")
            .setNetworkIPType("")
            .setNetworkType("")
            .setNetworkName("")
            .setHydraVersion(sessionInfo.connectionStatus.protocolVersion)
            .setErrorString(exception.toTrackerName())
            .setErrorCode(0)
            .setException(
                exception.toTrackerName()
            ).build()
        reportError(connectionErrorEvent)
        return null
    }

    companion object {

        /**
         * Passed on every UCR track call so this reporter's events share one tracker key.
         */
        const val TRACKER_KEY: String = "internal"

        private val LOGGER: Logger = Logger.create("Telemetry")

    }
}
