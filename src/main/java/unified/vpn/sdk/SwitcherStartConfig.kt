package unified.vpn.sdk

/**
 * The client and session of a VPN start, as sent in the start extras.
 */
class SwitcherStartConfig(
    val clientInfo: ClientInfo,
    val sessionConfig: SessionConfig
)
