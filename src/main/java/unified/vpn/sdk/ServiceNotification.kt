/*
 * Builds a Notification from NotificationData, first registering the data's channel on Android O
 * and later, where the builder takes a channel id. The channel's title and description come from
 * string resources.
 */
package unified.vpn.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import unified.vpn.sdk.service.reconnect.R

internal class ServiceNotification(private val context: Context) {

    private fun createNotificationChannel(channelId: String) {
        // Channels exist only from API 26; on older versions nothing is created and the builder
        // below uses the constructor without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName =
                context.resources.getString(R.string.default_connect_channel_title)
            val channelDescription =
                context.resources.getString(R.string.default_connect_channel_description)
            // The system keeps the importance of a channel that already exists, so changing
            // IMPORTANCE_MIN here does not alter the channel on devices that already have it.
            val notificationChannel =
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN)
            notificationChannel.description = channelDescription
            val notificationManager =
                context.getSystemService(NotificationManager::class.java)
            // If getSystemService returns null, channel creation is skipped without an error.
            notificationManager?.createNotificationChannel(notificationChannel)
        }
    }

    fun create(notificationData: NotificationData): Notification {
        // Runs on every create, so the channel exists before the builder refers to its id.
        createNotificationChannel(notificationData.channelId)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(
                context,
                notificationData.channelId
            )
        } else {
            Notification.Builder(context)
        }
        builder
            .setContentTitle(notificationData.title)
            .setContentText(notificationData.text)
            .setSmallIcon(notificationData.smallIconRes)
        return builder.build()
    }
}
