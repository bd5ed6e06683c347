/*
 * Base for named events that expose their data as a tracking Bundle.
 */
package unified.vpn.sdk

import android.os.Bundle

abstract class EventBase(val eventName: String) {

    abstract fun getTrackingBundle(): Bundle
}
