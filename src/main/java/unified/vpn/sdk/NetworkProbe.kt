package unified.vpn.sdk

/**
 * A probe that throws is reported by NetworkFullProbe as a failed result.
 */
interface NetworkProbe {

    /**
     * Runs the probe and returns what it found.
     */
    suspend fun probe(): NetworkProbeResult
}
