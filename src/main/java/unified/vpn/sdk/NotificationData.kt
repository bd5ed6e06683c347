package unified.vpn.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Content of the VPN service's foreground notification.
 */
@Parcelize
data class NotificationData(
    val channelId: String,
    val title: String,
    val text: String,
    val smallIconRes: Int
) : Parcelable
