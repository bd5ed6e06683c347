package unified.vpn.sdk

/**
 * Outcome of one network probe: what was probed, what it found, the error text (empty when none)
 * and whether it passed.
 */
class NetworkProbeResult(
    val type: String,
    val result: String,
    val error: String,
    val isSuccess: Boolean
)
