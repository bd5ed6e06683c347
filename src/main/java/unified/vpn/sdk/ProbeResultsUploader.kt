/*
 * Builds a probe event from the probe test results and the fetched IP info, then sends it to the
 * tracker once the IP fetch finishes.
 */
package unified.vpn.sdk

class ProbeResultsUploader(private val ipInfoFetcher: IpInfoFetcher) {

    companion object {
        private val LOGGER = ConnectionProbeService.LOGGER
    }

    fun testResultsUpload(vpnState: VpnState, attemptId: ConnectionAttemptId, connectionInfo: SdkConnectionInfo, results: List<ProbeTestResult>) {
        LOGGER.debug("ProbeTestResultsUpload in state %s", vpnState)
        // The event is built inside the continuation, so tracking waits until the IP info fetch is
        // done.
        ipInfoFetcher.get().continueWith { task ->
            val event = ConnectionProbeEvent(results, attemptId, connectionInfo, task.result, vpnState)
            Tracker.INSTANCE.track(event)
            null
        }
    }

}
