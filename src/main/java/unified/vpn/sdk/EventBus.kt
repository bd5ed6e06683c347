/*
 * Carries Parcelable events through broadcasts. post sends the object as an intent extra to two
 * receiver classes. handleEvent unpacks that extra from an intent on a background task and passes
 * it to every registered listener. Registering, removing and notifying all lock the same listener
 * list, so they never run at the same time.
 */
package unified.vpn.sdk

import bolts.Task
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable

class EventBus(private val context: Context) {
    private val listeners = ArrayList<BusListener>()

    fun handleEvent(intent: Intent) {
        Task.callInBackground {
            // If the extra is missing or of the wrong type, the result is null and the intent is
            // dropped.
            val parcelable = intent.parcelable<Parcelable>(EXTRA_OBJECT)
            if (parcelable != null) {
                notifyListeners(parcelable)
            }
            // The task's result is unused; null only satisfies the Callable's return type.
            null
        }
    }

    fun post(obj: Parcelable) {
        sendToReceiver(obj, EventsBroadcast::class.java)
        sendToReceiver(obj, EventsBroadcastVpn::class.java)
    }

    private fun <T> sendToReceiver(parcelable: Parcelable, receiverClass: Class<T>) {
        val broadcastIntent = Intent(context, receiverClass)
        broadcastIntent.putExtra(EXTRA_OBJECT, parcelable)
        // The action is the package name with the fixed suffix appended directly, with no
        // separator.
        broadcastIntent.action = action(context)
        context.sendBroadcast(broadcastIntent)
    }

    fun register(busListener: BusListener): BusSubscription {
        synchronized(listeners) {
            this.listeners.add(busListener)
        }
        return object : BusSubscription {
            override fun cancel() {
                unregister(busListener)
            }
        }
    }

    private fun action(context: Context) = context.packageName + "unified.sdk.events.actions"

    fun unregister(busListener: BusListener) {
        synchronized(listeners) {
            this.listeners.remove(busListener)
        }
    }

    fun notifyListeners(obj: Parcelable) {
        synchronized(listeners) {
            // Listeners run in registration order, on the calling thread, while the lock is held.
            for (listener in listeners) {
                listener.onReceiveEvent(obj)
            }
        }
    }

    @Suppress("DEPRECATION")
    private inline fun <reified T : Parcelable> Intent.parcelable(key: String): T? {
        return when {
            // From API 33 the typed overload is used; older levels use the untyped call and a cast
            // that yields null on mismatch.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> this.getParcelableExtra(key, T::class.java)
            else -> this.getParcelableExtra<Parcelable>(key) as? T
        }
    }

    interface BusSubscription {
        fun cancel()
    }

    companion object {
        const val EXTRA_OBJECT = "extra:object"
    }

}
