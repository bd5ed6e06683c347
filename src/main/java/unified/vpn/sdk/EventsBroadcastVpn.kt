package unified.vpn.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Broadcast receiver that passes received events
 * to the [EventBus], if one is registered.
 */
class EventsBroadcastVpn : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // With no EventBus registered, the event is dropped without error.
        val eventBus = DepsLocator.instance().optional(
            EventBus::class.java
        ) ?: return
        eventBus.handleEvent(intent)
    }
}
