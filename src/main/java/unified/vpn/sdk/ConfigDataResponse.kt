/*
 * Gson model of the config reply: sections keyed by name, plus a ttl and a revision.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

internal data class ConfigDataResponse(
    @SerializedName("configs")
    val configs: Map<String, ConfigDataSection>?,
    @SerializedName("ttl")
    val ttl: Long,
    @SerializedName("revision")
    val revision: String?
)
