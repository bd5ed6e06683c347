/*
 * Adds duration and traffic counters to the connection event; the setters return the same
 * instance, so calls can be chained.
 */
package unified.vpn.sdk

import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

open class EventConnectionEnd(eventName: String = "connection_end") : EventConnection(eventName) {

    /**
     * All counters default to 0, so values that were never set are still written to the bundle.
     */
    var duration: Long = 0
        private set
    var bytesIn: Long = 0
        private set
    var bytesOut: Long = 0
        private set

    override fun getTrackingBundle(): Bundle {
        val bundle = super.getTrackingBundle()
        bundle.putLong("duration", duration)
        // The byte counts are packed into one JSON string under traffic; for example, 10 in and 5
        // out become a single object with both keys.
        val traffic = JSONObject()
        try {
            traffic.put("bytes_in", bytesIn)
            traffic.put("bytes_out", bytesOut)
        } catch (ignore: JSONException) {
        }
        putString(bundle, "traffic", traffic.toString())

        return bundle
    }

    fun setDuration(duration: Long) = apply {
        this.duration = duration
    }

    fun setBytesIn(bytesIn: Long) = apply {
        this.bytesIn = bytesIn
    }

    fun setBytesOut(bytesOut: Long) = apply {
        this.bytesOut = bytesOut
    }

}
