package unified.vpn.sdk

import json.JsonKey

/**
 * Both fields have defaults, so a missing key gives an empty name or group "A".
 */
data class Experiment(
    @JsonKey("test_id")
    val name: String = "",
    @JsonKey("group_id")
    val group: String = "A"
)
