/*
 * Pairs a transport config with its credentials source, which may be absent.
 */
package unified.vpn.sdk

internal data class TransportConfigWithCredentialsSource(
    val config: TransportConfig,
    val credentialsSource: CredentialsSource?
)
