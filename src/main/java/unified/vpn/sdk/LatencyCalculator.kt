/*
 * Measures the round-trip time to a host in milliseconds, with 30000 as a fixed ceiling.
 */
package unified.vpn.sdk

import android.os.SystemClock
import java.net.InetAddress

class LatencyCalculator {
    @Suppress("MagicNumber")
    fun calculate(ipAddress: String): Long {
        try {
            // The clock starts before `getByName`, so name resolution time is included. The call
            // blocks the caller for up to the 30 s timeout plus lookup time.
            val start = SystemClock.elapsedRealtime()
            @Suppress("BlockingMethodInNonBlockingContext")
            val isReachable = InetAddress.getByName(ipAddress).isReachable(30000)
            return if (isReachable) {
                SystemClock.elapsedRealtime() - start
            } else {
                30000L
            }
        } catch (e: Throwable) {
            LOGGER.error(e)
        }
        // The same ceiling is used for lookup errors as for unreachable hosts.
        return 30000L
    }

    companion object {
        private val LOGGER: Logger = Logger.create("LatencyCalculator")
    }
}
