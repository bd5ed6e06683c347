/*
 * Turns one connection's test outcomes and session details into a flat tracking bundle of strings
 * and one int. The per-attempt results, each with its nested network probes, are serialized as a
 * single JSON array string under results.
 */
package unified.vpn.sdk

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracking event with the connection test results of one VPN connection.
 */
class ConnectionProbeEvent(
    private val results: List<ProbeTestResult>,
    private val attemptId: ConnectionAttemptId,
    private val connectionInfo: SdkConnectionInfo,
    private val ipInfo: IpInfoFetcher.IpInfo?,
    private val vpnState: VpnState
) : EventBase("connection_probe") {

    override fun getTrackingBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("caid", attemptId.id)
        bundle.putString("vpn_state", vpnState.name)
        bundle.putString("country", connectionInfo.country)
        bundle.putString("target_country", connectionInfo.targetCountry)
        bundle.putString("transport", connectionInfo.transport)
        bundle.putString("carrier", connectionInfo.carrier)
        // Extras are written after the fixed keys, so an extra named like country or transport
        // overwrites that value.
        for ((key, value) in connectionInfo.extras) {
            bundle.putString(key, value)
        }
        // Without IP info, the family is written as 0.
        bundle.putInt("ip_family", ipInfo?.family ?: 0)
        bundle.putString("results", resultsJson().toString())
        return bundle
    }

    private fun resultsJson(): JSONArray {
        val array = JSONArray()
        for (result in results) {
            val probes = JSONArray()
            for (probe in result.networkResults) {
                probes.put(
                    JSONObject()
                        .put("type", probe.type)
                        .put("result", probe.result)
                        .put("error", probe.error)
                        .put("success", probe.isSuccess)
                )
            }
            // An attempt counts as successful exactly when connectionError is null; the error is
            // then written as an empty string, so the key is always present.
            array.put(
                JSONObject()
                    .put("ts", result.timestamp)
                    .put("duration", result.durationMs)
                    .put("server_ip", result.serverIp)
                    .put("success", result.connectionError == null)
                    .put("error", result.connectionError ?: "")
                    .put("network", probes)
            )
        }
        return array
    }
}
