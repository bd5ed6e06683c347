/*
 * Detailed connection start event, reported under its own name, that adds free-text details and an
 * optional network availability to the tracking bundle.
 */
package unified.vpn.sdk

import android.os.Bundle

class EventConnectionStartDetailed : EventConnectionStart("connection_start_detailed") {

    private var details:String = ""
    private var networkAvailability:Float = UNDEFINED
    private var durationMs:Long = 0

    override fun getTrackingBundle(): Bundle {
        return super.getTrackingBundle().apply {
            // The -1 marker means availability was never set, so the key is left out.
            if (networkAvailability != UNDEFINED){
                putFloat("network_availability", networkAvailability)
            }
            putString("details", details)
            // Overwrites the parent's duration entry, which stays 0 because the overridden setter
            // stores here instead.
            putLong("duration", durationMs)
        }
    }
    fun setDetails(details: String): EventConnectionStartDetailed {
        this.details = details
        return this
    }

    fun setNetworkAvailability(availability: Float): EventConnectionStartDetailed {
        this.networkAvailability = availability
        return this
    }

    override fun setDuration(duration: Long): EventConnectionStartDetailed {
        this.durationMs = duration
        return this
    }

    companion object{
        private const val UNDEFINED = -1f
    }
}
