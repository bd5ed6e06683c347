/*
 * Gson model of a single config section. Its payload is read from the JSON key "config", together
 * with an error, a version and a list of ids.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

internal data class ConfigDataSection(
    @SerializedName("error")
    val error: String?,
    @SerializedName("version")
    val version: String?,
    @SerializedName("config")
    val data: SerializableStringData?,
    @SerializedName("ids")
    val ids: List<String>?
)
