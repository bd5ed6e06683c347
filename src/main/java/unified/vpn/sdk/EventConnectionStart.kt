/*
 * Tracking event for a connection start whose bundle adds a duration to the base event's fields;
 * the setter returns the event so calls can be chained.
 */
package unified.vpn.sdk

import android.os.Bundle

open class EventConnectionStart : EventConnection {

    var duration: Long = 0
        private set

    constructor() : super("connection_start")

    constructor(eventName:String) : super(eventName)

    override fun getTrackingBundle(): Bundle {
        return super.getTrackingBundle().apply {
            putLong("duration", duration)
        }
    }

    open fun setDuration(duration: Long): EventConnectionStart {
        this.duration = duration
        return this
    }
}
