package unified.vpn.sdk

import J0.b_2

/**
 * Per-section payload, with an error text and the ids used.
 */
internal data class ConfigDataSection(
    @b_2("error")
    val error: String?,
    @b_2("version")
    val version: String?,
    @b_2("config")
    val data: SerializableStringData?,
    @b_2("ids")
    val ids: List<String>?
)
