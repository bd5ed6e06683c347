/*
 * Immutable holder for a single request interval value.
 */
package unified.vpn.sdk

data class CdmsConfig(
    val requestInterval: Long
)
