package unified.vpn.sdk

import android.content.Context

/**
 * Base of the tracker transports. A transport is its own factory, so the tracker config names the
 * transport class itself.
 */
abstract class BaseTrackerTransport : ITrackerTransport, TrackerTransportFactory {
    /**
     * Every context and key gets this one instance back.
     */
    override fun create(context: Context, key: String): ITrackerTransport = this
}
