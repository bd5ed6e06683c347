/*
 * Builds the start and end tracking events and sends them through Tracker on the executor. Both
 * reports copy the caller's tracking data through withConnectionInfo, which adds the current
 * protocol, session id and generic network type. Both also map the exception through
 * reportingExceptionHandler and set a duration. Both end in track, which runs the probes only for
 * errors the handler flags, then builds the detailed event from the plain one through a lambda and
 * copyFrom.
 */
package unified.vpn.sdk

import android.os.Bundle
import bolts.CancellationToken
import bolts.Continuation
import bolts.Task
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.ScheduledExecutorService

/**
 * Tracks the connection start and end events. When an error calls for it, the network probes run
 * and a detailed event with their results follows.
 */
class ConnectionEventsReporter(
    private val networkFullProbe: NetworkFullProbe,
    private val connectionStatusSource: ConnectionStatusSource,
    private val networkTypeSource: NetworkTypeSource,
    private val reportingExceptionHandler: ReportingExceptionHandler,
    private val executor: ScheduledExecutorService
) {

    fun interface ConnectionStatusSource {
        fun getConnectionStatus(): ConnectionStatus
    }

    fun reportConnectionStart(
        reason: String,
        config: ConnectionReportingConfig,
        connectionAttemptId: ConnectionAttemptId,
        token: CancellationToken,
        trackingData: Bundle,
        exception: Exception?,
        domainsMap: Map<*, *>?
    ): Task<Unit> {
        // The config's own event is filled in place, so whoever holds config.event sees the
        // reason, attempt id, tracking data and error set here.
        val event = config.event
        event.reason = reason
        event.connectionAttemptId = connectionAttemptId
        event.trackingData = withConnectionInfo(trackingData).apply {
            // A null or empty map leaves domain_map out instead of writing an empty JSON object.
            if (!domainsMap.isNullOrEmpty()) {
                putString("domain_map", JSONObject(HashMap<Any?, Any?>(domainsMap)).toString())
            }
        }
        event.error = reportingExceptionHandler.handle(exception)
        // For example, an event time of 10500 with a startTime of 10000 gives a duration of 500.
        val duration = event.time - config.startTime
        event.setDuration(duration)
        return track(event, exception, token) { availability, details ->
            EventConnectionStartDetailed().copyFrom(event)
                .setDuration(duration)
                .setNetworkAvailability(availability)
                .setDetails(details)
        }
    }

    fun reportConnectionEnd(
        eventConnectionStart: EventConnectionStart,
        reason: String,
        trafficStats: TrafficStats,
        e: Exception?
    ): Task<Unit> {
        val event = EventConnectionEnd().copyFrom(eventConnectionStart)
        event.reason = reason
        event.trackingData = withConnectionInfo(eventConnectionStart.trackingData)
        event.error = reportingExceptionHandler.handle(e)
        // The end duration counts from the start event's own time, not from config.startTime.
        val duration = event.time - eventConnectionStart.time
        event.setDuration(duration).setBytesIn(trafficStats.bytesRx).setBytesOut(trafficStats.bytesTx)
        return track(event, e, null) { availability, _ ->
            EventConnectionEndDetailed().copyFrom(event)
                .setNetworkAvailability(availability)
                .setDuration(duration)
                .setBytesIn(trafficStats.bytesRx)
                .setBytesOut(trafficStats.bytesTx)
        }
    }

    private fun withConnectionInfo(trackingData: Bundle): Bundle {
        // Works on a copy, so the three puts never change the caller's bundle, such as the start
        // event's tracking data.
        val bundle = Bundle(trackingData)
        val status = connectionStatusSource.getConnectionStatus()
        bundle.putString("protocol", status.protocol)
        bundle.putString("session_id", status.sessionId)
        bundle.putString("network_type", networkTypeSource.getGenericNetworkType(null).name)
        return bundle
    }

    /**
     * Tracks the event; with an error that needs a network test, runs the probes and tracks the
     * detailed event too, unless the token was cancelled meanwhile.
     */
    private fun track(
        event: EventConnection,
        e: Exception?,
        token: CancellationToken?,
        detailed: (Float, String) -> EventConnection
    ): Task<Unit> {
        val tracked = Task.call(Callable { Tracker.INSTANCE.track(event) }, executor)
        // Without an exception, or when the handler says no network test is needed, only the plain
        // event is tracked.
        if (e == null || !reportingExceptionHandler.needNetworkTestOnDisconnect(e)) {
            return tracked
        }
        return tracked
            .continueWithTask(Continuation<Unit, Task<List<NetworkProbeResult>>> { networkFullProbe.probe() })
            .continueWith(Continuation<List<NetworkProbeResult>, Unit> { task ->
                if (token?.isCancellationRequested != true && !task.isFaulted) {
                    val results = task.result
                    val availability =
                        if (results.isEmpty()) 0f else results.count { it.isSuccess }.toFloat() / results.size
                    Tracker.INSTANCE.track(detailed(availability, details(results)))
                }
            }, executor)
    }

    private fun details(results: List<NetworkProbeResult>): String {
        val array = JSONArray()
        for (result in results) {
            array.put(
                JSONObject()
                    .put("type", result.type)
                    .put("result", result.result)
                    .put("error", result.error)
                    .put("success", result.isSuccess)
            )
        }
        return array.toString()
    }

    /**
     * Copies only the reason, attempt id, tracking data and error; each caller sets the duration,
     * byte counts and availability itself.
     */
    private fun <T : EventConnection> T.copyFrom(source: EventConnection): T = apply {
        reason = source.reason
        connectionAttemptId = source.connectionAttemptId
        trackingData = source.trackingData
        error = source.error
    }
}
