/*
 * Gets trackers from UcrTracker.getInstance, using key "sdk" by default. Every call supplies a new
 * single-thread executor.
 */
package unified.vpn.sdk

import java.util.concurrent.Executors

internal class UcrTrackerFactory(private val daemonService: RemoteDaemonService) {
    /**
     * @return An instance of tracker.
     */
    fun create(): UcrTracker = create("sdk")

    fun create(key: String): UcrTracker = UcrTracker.getInstance(
        key,
        daemonService,
        Executors.newSingleThreadExecutor()
    )
}
