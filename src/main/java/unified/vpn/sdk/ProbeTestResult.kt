package unified.vpn.sdk

/**
 * One round of connection tests: when it started, how long the test request took, the VPN server
 * reached ("" when unknown), the request's error (null when it went through) and the network
 * probe results.
 */
class ProbeTestResult(
    val timestamp: Long,
    val durationMs: Long,
    val serverIp: String,
    val connectionError: String?,
    val networkResults: List<NetworkProbeResult>
)
