package unified.vpn.sdk

import J0.b_2

/**
 * The ttl and revision come from the same response as the sections.
 */
internal data class ConfigDataResponse(
    @b_2("configs")
    val configs: Map<String, ConfigDataSection>?,
    @b_2("ttl")
    val ttl: Long,
    @b_2("revision")
    val revision: String?
)
