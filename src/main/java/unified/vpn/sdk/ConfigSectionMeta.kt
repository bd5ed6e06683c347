/*
 * Holds one config section's ids, read and written by Gson under "ids".
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class ConfigSectionMeta(
    @SerializedName("ids")
    val ids: List<String>
)
