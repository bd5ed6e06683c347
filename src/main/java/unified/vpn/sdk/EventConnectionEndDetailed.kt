/*
 * Adds network availability to the connection-end bundle under the event name
 * connection_end_detailed.
 */
package unified.vpn.sdk

import android.os.Bundle

class EventConnectionEndDetailed : EventConnectionEnd("connection_end_detailed") {

    private var networkAvailability = UNDEFINED

    override fun getTrackingBundle(): Bundle {
        val bundle = super.getTrackingBundle()
        // -1 marks an unset value, so the key is left out until it is set; an explicit -1 is also
        // left out.
        if (networkAvailability != UNDEFINED) {
            bundle.putFloat("network_availability", networkAvailability)
        }
        return bundle
    }

    fun setNetworkAvailability(networkAvailability: Float) = apply {
        this.networkAvailability = networkAvailability
    }

    companion object {
        private const val UNDEFINED = -1f
    }

}
