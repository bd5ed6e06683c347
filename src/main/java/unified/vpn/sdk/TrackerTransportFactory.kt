package unified.vpn.sdk

import android.content.Context

/**
 * Creates the transport of the tracker named [key]; named by class in the tracker config.
 */
interface TrackerTransportFactory {
    /**
     * The key is the tracker's key from the tracker config.
     */
    fun create(context: Context, key: String): ITrackerTransport
}
