/*
 * Forwards registration and removal of remote message, traffic, VPN data and VPN state listeners
 * to one ClientNotifier and adds no logic of its own. Each listen method has a matching remove
 * method that takes the same listener type.
 */
package unified.vpn.sdk

internal class UnifiedVpnListener(
    private val clientNotifier: ClientNotifier
) {
    fun listenMessages(messageListener: IRemoteServerMessageListener) = clientNotifier.listenMessages(messageListener)
    fun listenTraffic(trafficListener: IRemoteTrafficListener) = clientNotifier.listenTraffic(trafficListener)
    fun listenVpnCallback(vpnCallback: IRemoteVpnDataCallback) = clientNotifier.listenVpnCallback(vpnCallback)
    fun listenVpnState(stateListener: IRemoteVpnStateListener) = clientNotifier.listenVpnState(stateListener)

    /**
     * Removal passes the listener object straight to the notifier, and ClientNotifier decides how
     * it is matched.
     */
    fun removeMessageListener(messageListener: IRemoteServerMessageListener) =
        clientNotifier.removeMessageListener(messageListener)
    fun removeTrafficListener(trafficListener: IRemoteTrafficListener) =
        clientNotifier.removeTrafficListener(trafficListener)
    fun removeVpnCallback(vpnCallback: IRemoteVpnDataCallback) = clientNotifier.removeVpnCallback(vpnCallback)
    fun removeVpnStateListener(stateListener: IRemoteVpnStateListener) =
        clientNotifier.removeVpnStateListener(stateListener)
}
