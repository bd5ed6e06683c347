package unified.vpn.sdk

import android.os.Bundle

/**
 * Base of the connection start and end events: the start reason, the connection attempt, the
 * tracking data of the credentials and the error, if any.
 */
abstract class EventConnection(eventName: String) : EventBase(eventName) {

    /**
     * When the event was created, in wall-clock milliseconds.
     */
    val time: Long = System.currentTimeMillis()
    var reason: String = ""
    var connectionAttemptId: ConnectionAttemptId = ConnectionAttemptId.NULL
    var trackingData: Bundle = Bundle()
    var error: EventError? = null

    override fun getTrackingBundle(): Bundle {
        // A copy, so the keys added below never go into trackingData itself, and each call starts
        // again from it.
        val bundle = Bundle(trackingData)
        // These keys replace any key of the same name in trackingData.
        putString(bundle, "reason", reason)
        putString(bundle, "caid", connectionAttemptId.id)
        error?.let {
            putString(bundle, "error", it.error)
            // error_code is always put, even when it is zero; the strings only when they are
            // non-empty.
            bundle.putInt("error_code", it.code)
            putString(bundle, "error_details", it.details)
        }
        return bundle
    }

    /**
     * Puts the value unless it is null or empty.
     */
    protected fun putString(bundle: Bundle, key: String, value: String?) {
        if (!value.isNullOrEmpty()) {
            bundle.putString(key, value)
        }
    }
}
