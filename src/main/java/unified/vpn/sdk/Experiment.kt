/*
 * Gson-mapped experiment assignment: test_id maps to name, group_id maps to group.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class Experiment(
    @SerializedName("test_id")
    val name: String = "",
    @SerializedName("group_id")
    val group: String = "A"
)
