package unified.vpn.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The SDK's notification: the stored config's title on its channel, with the state and, while
 * connected, the traffic and speeds. No notification while idle.
 */
public class DefaultNotificationDelegate implements NotificationDelegate {

    public DefaultNotificationDelegate(@NonNull CnlSwitchHandler cnlSwitchHandler) {
    }

    @Nullable
    @Override
    public Notification create(@NonNull Context context,
                               @Nullable SdkNotificationConfig config,
                               @NonNull VpnState state,
                               long rx,
                               long tx,
                               long rxSpeed,
                               long txSpeed,
                               @NonNull NotificationDelegate fallback) {
        String text = stateText(context, state, rx, tx, rxSpeed, txSpeed);
        if (text == null) {
            return null;
        }
        String title = config == null ? null : config.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        String channelId = config == null ? null : config.getChannelId();
        if (TextUtils.isEmpty(channelId)) {
            channelId = context.getPackageName();
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(
                        new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        return builder
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_sys_warning)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Nullable
    private String stateText(@NonNull Context context, @NonNull VpnState state,
                             long rx, long tx, long rxSpeed, long txSpeed) {
        switch (state) {
            case CONNECTED:
                return String.format("Connected  \u2193 %s (%s/s)  \u2191 %s (%s/s)",
                        Formatter.formatShortFileSize(context, rx),
                        Formatter.formatShortFileSize(context, rxSpeed),
                        Formatter.formatShortFileSize(context, tx),
                        Formatter.formatShortFileSize(context, txSpeed));
            case CONNECTING_PERMISSIONS:
            case CONNECTING_CREDENTIALS:
            case CONNECTING_VPN:
                return "Connecting\u2026";
            case PAUSED:
                return "Paused";
            case DISCONNECTING:
                return "Disconnecting\u2026";
            default:
                return null;
        }
    }
}
