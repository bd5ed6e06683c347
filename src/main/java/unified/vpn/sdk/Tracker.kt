/*
 * Sends events to a replaceable delegate through the shared INSTANCE. Until setTrackerDelegate is
 * called, a no-op delegate drops every event.
 */
package unified.vpn.sdk

import android.os.Bundle

internal class Tracker {
    private var trackerDelegate: TrackerDelegate = object : TrackerDelegate {
        override fun track(eventName: String, params: Bundle) {
            // do nothing
        }
    }

    interface TrackerDelegate {
        fun track(eventName: String, params: Bundle)
    }

    fun track(eventBase: EventBase) {
        // Reading the delegate once means a whole call uses a single delegate.
        val trackerDelegate = this.trackerDelegate
        val eventName = eventBase.eventName

        // A null event name throws IllegalStateException before the delegate is reached.
        checkNotNull(eventName)
        trackerDelegate.track(eventName, eventBase.getTrackingBundle())
    }

    fun setTrackerDelegate(trackerDelegate: TrackerDelegate) {
        this.trackerDelegate = trackerDelegate
    }

    companion object {

        val INSTANCE: Tracker = Tracker()
    }
}
