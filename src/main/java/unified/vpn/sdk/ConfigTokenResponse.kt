/*
 * Config token whose creation and expiry times are in seconds.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class ConfigTokenResponse(
    @SerializedName("create_time")
    val creationTime: Long,

    @SerializedName("expire_time")
    val expireTime: Long,

    @SerializedName("token")
    val token: String
) {
    val expireTimeMs: Long
        get() = expireTime * 1000

    /**
     * The token counts as expired once the current time reaches TOKEN_WINDOW before the
     * millisecond expiry.
     */
    fun isExpired() = expireTimeMs - TokenContract.TOKEN_WINDOW <
            System.currentTimeMillis()
}
