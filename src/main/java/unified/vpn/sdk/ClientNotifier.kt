/*
 * Fans VPN events out to listeners in other processes, keeping one RemoteCallbackList per kind of
 * event. When a traffic or state listener registers, it is sent the current value from StateHolder
 * straight away, so it starts in step with the service. The notify methods are synchronized and
 * all go through broadcast, which logs a RemoteException from one listener and carries on with the
 * rest. onTrafficUpdate saves the counters in StateHolder before broadcasting them, so later
 * registrations replay the latest totals.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.IInterface
import android.os.Parcelable
import android.os.RemoteCallbackList
import android.os.RemoteException

internal class ClientNotifier(
    private val logger: Logger,
    private val stateHolder: StateHolder
) {

    private val trafficListeners = RemoteCallbackList<IRemoteTrafficListener>()
    private val stateListeners = RemoteCallbackList<IRemoteVpnStateListener>()
    private val messageListeners = RemoteCallbackList<IRemoteServerMessageListener>()
    private val callbackListeners = RemoteCallbackList<IRemoteVpnDataCallback>()

    fun listenMessages(messageListener: IRemoteServerMessageListener) {
        messageListeners.register(messageListener)
    }

    fun listenTraffic(trafficListener: IRemoteTrafficListener) {
        trafficListeners.register(trafficListener)
        // The current totals are replayed at once. If that call fails with RemoteException, the
        // error is only logged and the listener stays registered.
        try {
            val traffic = stateHolder.trafficStats
            trafficListener.onTrafficUpdate(
                traffic.bytesTx,
                traffic.bytesRx
            )
        } catch (e: RemoteException) {
            logger.error(e)
        }
    }

    fun listenVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        callbackListeners.register(vpnCallback)
    }

    fun listenVpnState(stateListener: IRemoteVpnStateListener) {
        stateListeners.register(stateListener)
        // A new state listener gets the current state at once, so it does not have to wait for the
        // next change.
        try {
            stateListener.vpnStateChanged(stateHolder.state)
        } catch (e: RemoteException) {
            logger.error(e)
        }
    }

    /**
     * RemoteCallbackList allows only one active broadcast at a time. Synchronizing every notify
     * method keeps two threads from starting a broadcast together.
     */
    @Synchronized
    fun notifyStateChanged(state: VpnState) {
        broadcast(stateListeners) {
            it.vpnStateChanged(state)
        }
    }

    @Synchronized
    fun notifyVpnError(handledException: VpnException) {
        broadcast(stateListeners) {
            it.vpnError(ExceptionContainer(handledException))
        }
    }

    @Synchronized
    fun onServerMessage(message: String) {
        broadcast(messageListeners) {
            it.onServerMessage(message)
        }
    }

    @Synchronized
    fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
        // The totals are stored before broadcasting so that a listener registering afterwards
        // receives these same numbers.
        stateHolder.updateTraffic(bytesTx, bytesRx)
        broadcast(trafficListeners) {
            it.onTrafficUpdate(
                bytesTx,
                bytesRx
            )
        }
    }

    @Synchronized
    fun onVpnCall(argument: Parcelable) {
        // Each call builds a new Bundle with the argument under the key "arg", and that Bundle
        // goes to every callback.
        val data = Bundle()
        data.putParcelable("arg", argument)
        broadcast(callbackListeners) {
            it.onVpnCall(data)
        }
    }

    fun removeMessageListener(messageListener: IRemoteServerMessageListener) {
        messageListeners.unregister(messageListener)
    }

    fun removeTrafficListener(trafficListener: IRemoteTrafficListener) {
        trafficListeners.unregister(trafficListener)
    }

    fun removeVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        callbackListeners.unregister(vpnCallback)
    }

    fun removeVpnStateListener(stateListener: IRemoteVpnStateListener) {
        stateListeners.unregister(stateListener)
    }

    /**
     * beginBroadcast takes a snapshot of the registered callbacks and returns how many it holds,
     * and getBroadcastItem indexes into that snapshot. A RemoteException from one callback is
     * logged and the loop goes on to the next.
     */
    private fun <T : IInterface?> broadcast(list: RemoteCallbackList<T>, block: (T) -> Unit) {
        val count = list.beginBroadcast()
        for (i in 0 until count) {
            try {
                block.invoke(list.getBroadcastItem(i))
            } catch (e: RemoteException) {
                logger.error(e)
            }
        }
        list.finishBroadcast()
    }
}
