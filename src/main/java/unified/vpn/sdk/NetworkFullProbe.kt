package unified.vpn.sdk

import bolts.Task
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Runs every network probe together and collects their results in probe order; a probe that
 * throws gives a failed result instead of failing the whole run.
 */
class NetworkFullProbe(private val probes: List<NetworkProbe>) {

    /**
     * Blocks a bolts background thread until every probe has finished.
     */
    fun probe(): Task<List<NetworkProbeResult>> = Task.callInBackground {
        runBlocking { probeAll() }
    }

    /**
     * async inherits runBlocking's single thread, so probes overlap only where they suspend or
     * switch dispatcher. awaitAll keeps the order of probes.
     */
    private suspend fun probeAll(): List<NetworkProbeResult> = coroutineScope {
        probes.map { probe ->
            async {
                try {
                    probe.probe()
                } catch (e: Exception) {
                    LOGGER.error(e, "Probe %s failed", probe.javaClass.simpleName)
                    NetworkProbeResult(probe.javaClass.simpleName, "error", e.toString(), false)
                }
            }
        }.awaitAll()
    }

    private companion object {
        private val LOGGER = Logger.create("NetworkFullProbe")
    }
}
