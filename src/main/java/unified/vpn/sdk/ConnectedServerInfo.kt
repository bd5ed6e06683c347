package unified.vpn.sdk

/**
 * The server the VPN is connected to: its address and country ("" when unknown).
 */
data class ConnectedServerInfo(val ip: String, val country: String)
